/*
 * Carries a departing user's ID to the document with a given key and, when performed, calls
 * userLeft on it if the store holds that key and the document is a PageListener.
 */
package com.sun.awc.mc.document.pageable;

import com.sun.awc.mc.User;
import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.commands.Command;
import com.sun.awc.mc.document.commands.Sender;

public class UserLeftCommand implements Command {
	String dockey;
	String userID;
	
	public UserLeftCommand( DocumentInfo doc, User ui ) {
		dockey = doc.getKey();
		userID = ui.getID();
	}
	
	public void perform( DocumentStore store, Sender sender ) {
		DocumentInfo doc = store.getDocument( dockey );
		if( doc != null && doc instanceof PageListener ) {
			PageListener pdoc = (PageListener)doc;
			pdoc.userLeft( userID );
		}
	}
}
