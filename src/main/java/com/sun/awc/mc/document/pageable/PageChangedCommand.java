/*
 * Carries one user's new page number to the document with a given key; performing it calls
 * pageChanged only when the store holds that key and the document is a PageListener.
 */
package com.sun.awc.mc.document.pageable;

import com.sun.awc.mc.User;
import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.commands.Command;
import com.sun.awc.mc.document.commands.Sender;

public class PageChangedCommand implements Command {
	String dockey;
	String userID;
	int page;
	
	/**
	 * Only the document key and user ID are kept, so the command does not hold the document or
	 * User.
	 */
	public PageChangedCommand( DocumentInfo doc, User ui, int page ) {
		dockey = doc.getKey();
		userID = ui.getID();
		this.page = page;
	}
	
	public void perform( DocumentStore store, Sender sender ) {
		DocumentInfo doc = store.getDocument( dockey );
		if( doc != null && doc instanceof PageListener ) {
			PageListener pdoc = (PageListener)doc;
			pdoc.pageChanged( userID, page );
		}
	}
}
