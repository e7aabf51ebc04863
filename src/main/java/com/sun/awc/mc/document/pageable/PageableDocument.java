/*
 * Tracks which users are present on a shared document, which page each one is on, and who is
 * presenting. Calls to the PageListener methods update the users map, pass the change to every
 * registered local listener and, once prep has set a sender, broadcast the matching command. The
 * join, leave, setPresenting and setPage methods work in the other direction: they only send a
 * command upstream through upsender. Local state changes only when a matching PageListener call
 * arrives.
 */
package com.sun.awc.mc.document.pageable;

import com.sun.awc.mc.User;
import com.sun.awc.mc.document.IndirectDocument;
import com.sun.awc.mc.document.commands.Sender;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class PageableDocument extends IndirectDocument implements PageListener {
	
	/**
	 * Pairs a user with the page they are on; -1 means no page has been reported yet.
	 */
	class UserState implements Serializable {
		public User user;
		public int page;
		
		public User getUser() {
			return user;
		}
		
		public void setUser( User user ) {
			this.user = user;
		}
		
		public int getPage() {
			return page;
		}
		
		public void setPage( int page ) {
			this.page = page;
		}
	}
	
	/**
	 * Maps user ID to UserState; it is also the lock held while serializing and while replaying
	 * state to a new listener.
	 */
	HashMap users;
	/**
	 * ID of the current presenter, or null when nobody is presenting.
	 */
	String presenter;
	
	/**
	 * Set by prep; while it is null, incoming changes are applied locally but not broadcast.
	 */
	transient Sender shareSender;
	transient User me;
	
	/**
	 * Not serialized, so readObject recreates it empty after deserialization.
	 */
	transient ArrayList pagelisteners;
	
	private void readObject( ObjectInputStream stream ) 
		throws IOException, ClassNotFoundException 
	{
		stream.defaultReadObject();
		pagelisteners = new ArrayList();
	}
	
	private void writeObject( ObjectOutputStream stream ) throws IOException {
		// Holding the users lock keeps the map from changing while it is written.
		synchronized( users ) {
			stream.defaultWriteObject();
		}
	}
	
	public PageableDocument( String name, String type, Object data, String version, Date modified ) {
		super( name, type, data, version, modified );
		users = new HashMap();
		pagelisteners = new ArrayList();
	}
	
	public PageableDocument() {
	}
	
	/**
	 * Keeps the sender so that later listener calls can broadcast their commands.
	 */
	public void prep( Sender sender ) {
		super.prep( sender );
		shareSender = sender;
	}
	
	public void userJoined( User user ) {
		UserState us = new UserState();
		us.setUser( user );
		// -1 marks a user who has joined but whose page is not known yet; getUserPage returns the
		// same value for unknown IDs.
		us.setPage( -1 );
		synchronized( users ) {
			users.put( user.getID(), us );
		}
		
		synchronized( pagelisteners ) {
			Iterator it = pagelisteners.iterator();
			while( it.hasNext() ) {
				PageListener pl = (PageListener)it.next();
				pl.userJoined( user );
			}
		}
		if( shareSender != null ) {
			try {
				shareSender.send( new UserJoinedCommand( this, user ) );
			} catch( IOException ioe ) {
				//NO_OP, network error
			}
		}
	}
	
	public void userLeft( String id ) {
		// Unknown IDs are ignored, so a second leave for the same ID triggers no listener call and
		// no broadcast.
		UserState old = (UserState)users.get( id );
		if( old != null ) {
			synchronized( users ) {
				users.remove( id );
			}
			synchronized( pagelisteners ) {
				Iterator it = pagelisteners.iterator();
				while( it.hasNext() ) {
					PageListener pl = (PageListener)it.next();
					pl.userLeft( id );
				}
			}
			if( shareSender != null ) {
				try {
					// The command needs a User, so the one stored at join time is used.
					shareSender.send( new UserLeftCommand(this, old.getUser() ) );
				} catch( IOException ioe ){
					//NO_OP, network error
				}
			}
		}
	}
	
	public void presenterChanged( String presenterID ) {
		// Looked up first so the broadcast can carry the full User; an ID not in the map is still
		// stored as presenter, but it is broadcast as null.
		UserState us = ( presenterID == null? null : (UserState)users.get( presenterID) );
		presenter = presenterID;
		
		synchronized( pagelisteners ) {
			Iterator it = pagelisteners.iterator();
			while( it.hasNext() ) {
				PageListener pl = (PageListener)it.next();
				pl.presenterChanged( presenterID );
			}
		}
		if( shareSender != null ) {
			try {
				shareSender.send( new PresenterChangedCommand(
					this,
					us == null ? null : us.getUser() ) );
			} catch( IOException ioe ){
				//NO_OP, network error
			}
		}
	}
	
	public void pageChanged( String id, int page ) {
		// Page changes for users who never joined are dropped: they are not stored, forwarded or
		// broadcast.
		UserState us = (UserState)users.get( id );
		if( us != null ) {
			us.setPage( page );
			synchronized( pagelisteners ) {
				Iterator it = pagelisteners.iterator();
				while( it.hasNext() ) {
					PageListener pl = (PageListener)it.next();
					pl.pageChanged( id, page );
				}
			}
		}
		if( shareSender != null && us != null ) {
			try {
				shareSender.send( new PageChangedCommand(
					this, 
					us.getUser(),
					page ) );
			} catch( IOException ioe ){
				//NO_OP, network error
			}
		}
	}
	
	public User getUser( String id ) {
		UserState us = (UserState)users.get( id );
		if( us != null ) {
			return us.getUser();
		} else {
			return null;
		}
	}
	
	public int getUserPage( String id ) {
		UserState us = (UserState)users.get( id );
		if( us != null ) {
			return us.getPage();
		} else {
			return -1;
		}
	}
	
	public void addPageListener( PageListener pl ) {
		// Replays the current state to the new listener before registering it: each user's join,
		// then that user's page, then the presenter. The users lock stops joins from changing the
		// map during the replay.
		synchronized( users ) {
			Iterator it = users.values().iterator();
			while( it.hasNext() ) {
				UserState us = (UserState)it.next();
				pl.userJoined( us.getUser() );
				pl.pageChanged( us.getUser().getID(), us.getPage() );
			}
			pl.presenterChanged( presenter );
		}
		synchronized( pagelisteners ) {
			pagelisteners.add( pl );
		}
	}
	
	public void removePageListener( PageListener pl ) {
		synchronized( pagelisteners ) {
			pagelisteners.remove( pl );
		}
	}
	
	/**
	 * Only announces the user upstream; the users map changes when this document later receives
	 * userJoined.
	 */
	public void join( User me ) {
		this.me = me;
		try {
			upsender.send( new UserJoinedCommand( this, me ) );
		} catch( IOException ioe ){
			//NO_OP, network error
		}
	}
	
	public void leave() {
		try {
			upsender.send( new UserLeftCommand( this, me ) );
		} catch( IOException ioe ){
			//NO_OP, network error
		}
		// Cleared only after sending, because the leave command reads the user's ID when it is
		// built.
		me = null;
	}
	
	/**
	 * A command with a null user clears the presenter wherever it is performed.
	 */
	public void setPresenting( boolean presenting ) {
		try {
			if( presenting ) {
				upsender.send( new PresenterChangedCommand( this, me ) );
			} else {
				upsender.send( new PresenterChangedCommand( this, null ) );
			}
		} catch( IOException ioe ) {
			//NO_OP, network error
		}
	}
	
	/**
	 * Reports this user's page upstream; the stored page changes only through a later pageChanged
	 * call.
	 */
	public void setPage( int page ) {
		try {
			upsender.send( new PageChangedCommand( this, me, page ) );
		} catch( IOException ioe ) {
			//NO_OP, network error
		}
	}
}
