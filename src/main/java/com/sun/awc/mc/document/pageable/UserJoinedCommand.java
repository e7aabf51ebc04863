/*
 * Carries a joining user to the document with a given key and calls userJoined on it if it is a
 * PageListener. Unlike the other commands it holds a User, a UserImpl built from the given one,
 * because userJoined takes a User rather than an ID.
 */
package com.sun.awc.mc.document.pageable;

import com.sun.awc.mc.User;
import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.commands.Command;
import com.sun.awc.mc.document.commands.Sender;
import com.sun.awc.mc.meeting.UserImpl;

public class UserJoinedCommand implements Command {
	String dockey;
	User user;
	
	public UserJoinedCommand( DocumentInfo doc, User ui ) {
		dockey = doc.getKey();
		user = new UserImpl( ui );
	}
	
	public void perform( DocumentStore store, Sender sender ) {
		DocumentInfo doc = store.getDocument( dockey );
		if( doc != null && doc instanceof PageListener ) {
			PageListener pdoc = (PageListener)doc;
			pdoc.userJoined( user );
		}
	}
}
