/*
 * Carries a presenter change for one document by key; a null user becomes a null ID, which clears
 * the presenter when performed. Performing it does nothing if the store lacks the key or the
 * document is not a PageListener.
 */
package com.sun.awc.mc.document.pageable;

import com.sun.awc.mc.User;
import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.commands.Command;
import com.sun.awc.mc.document.commands.Sender;

public class PresenterChangedCommand implements Command {
	String dockey;
	String userID;
	
	public PresenterChangedCommand( DocumentInfo doc, User ui ) {
		dockey = doc.getKey();
		if( ui != null ) {
			userID = ui.getID();
		} else {
			userID = null;
		}
	}
	
	public void perform( DocumentStore store, Sender sender ) {
		DocumentInfo doc = store.getDocument( dockey );
		if( doc != null && doc instanceof PageListener ) {
			PageListener pdoc = (PageListener)doc;
			pdoc.presenterChanged( userID );
		}
	}
}
