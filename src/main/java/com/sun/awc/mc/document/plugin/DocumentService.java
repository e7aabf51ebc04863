/*
 * Serves shared documents to connected clients over object streams. When the data manager is set,
 * it loads each stored DocumentInfo into the in-memory map and removes entries that fail to load.
 * Each accepted session that passes the membership check gets a Context, which first sends the
 * known documents and then reads commands on its own thread, performing them against this service.
 * Add, remove and update change both the map and the data manager, then broadcast the matching
 * command to every client through send.
 */
package com.sun.awc.mc.document.plugin;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.commands.AddDocumentCommand;
import com.sun.awc.mc.document.commands.Command;
import com.sun.awc.mc.document.commands.RemoveDocumentCommand;
import com.sun.awc.mc.document.commands.Sender;
import com.sun.awc.mc.document.commands.UpdateDocumentCommand;
import com.sun.awc.spoc.DataManager;
import com.sun.awc.spoc.PEP;
import com.sun.awc.spoc.Service;
import com.sun.awc.spoc.ServiceManager;
import com.sun.awc.spoc.Session;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Accepts clients connecting with a protocol of rpc commands.
 * (Basically document operations and such.)
*/
public class DocumentService implements Service, Sender, DocumentStore {
	public static final String IDENTIFIER = "spoc:services:document";
	public static final int MAXDOWNLOAD = 1024 * 3;
	
	/**
	 * Parent resource in the data manager; each document is stored at this prefix plus ':' plus
	 * its key.
	 */
	public static final String DOCUMENT_STORE = "spoc:services:meeting:documents";
	
	protected DataManager svcdm;
	protected ServiceManager sm;
	
	/**
	 * Maps document key to DocumentInfo; guarded by synchronizing on the map itself.
	 */
	protected HashMap documents = new HashMap();
	/**
	 * Maps each Session to its Context; this lock is held for the whole broadcast.
	 */
	protected HashMap clients = new HashMap();
	
	
	public String getIdentifier() {
		return IDENTIFIER;
	}

	public void setDataManager( DataManager dm ) {
		this.svcdm = dm;
		// Loading needs the data manager, so it runs as soon as one is set.
		checkDataStore();
	}

	public void setServiceManager( ServiceManager sm ) {
		this.sm = sm;
	}

	public void serviceRemoval( Service removed ) {
	}
	
	public void acceptSession( Session session ) {
		try {
			PEP pep = session.getPEP();
			String me = session.getIdentity();
			// A session whose identity lacks the meeting membership permit is closed and never
			// gets a Context.
			if( !pep.checkPermit( 
				me,
				"spoc:services:meeting",
				"spoc:commands:meeting:check-member" ) ) 
			{
				//request denied
				try {
					session.getSocket().close();
					return;
				} catch( IOException ie ) {
					//NO_OP
					return;
				}
			}
			// Creating the Context starts its reader thread and sends it the document list.
			Context ctx = new Context( session );
			synchronized( clients ) {
				clients.put( session, ctx );
			}
			System.out.println( "[DocSvc]: Client added." );
		} catch (Exception e) {
			// Any failure, including a Context that could not open its output stream, closes the
			// socket.
			try {
				session.getSocket().close();
			} catch( IOException ioe ) {
			}
			e.printStackTrace();
		}
	}
	
	protected void endSession( Session session ) {
		synchronized( clients ) {
			// Acting only when the session is present makes a repeat call a no-op, so the socket
			// is closed once.
			if( clients.containsKey( session ) ) {
				clients.remove( session );
				System.out.println( "[DocSvc]: Client removed." );
				try {
					session.getSocket().close();
				} catch( IOException ie ) {
					//NO_OP
				}
			}
		}
	}
	
	protected void checkDataStore() {
		try {
			// Makes sure the parent entry exists before its children are listed.
			svcdm.createEntry( DOCUMENT_STORE );
			for( Iterator it = svcdm.getChildren( DOCUMENT_STORE ).iterator();
				it.hasNext(); )
			{
				String key = DOCUMENT_STORE + ":" + (String)it.next();
				try {
					List l = svcdm.get( key );
					// A document entry must hold exactly one object; anything else goes to the
					// catch below, which removes the entry.
					if( l.size() == 1 ) {
						Object obj = l.get( 0 );
						System.out.println( "Found " + obj.getClass().getName() + " at " + key );
						if( obj instanceof DocumentInfo == false ) {
							System.out.println( "... but it isn't a DocumentInfo." );
						}
						DocumentInfo doc = (DocumentInfo)obj;
						// prep gives the document this service as its Sender, so a
						// PageableDocument loaded here broadcasts its changes to every client.
						doc.prep( this );
						documents.put( doc.getKey(), doc );
					} else {
						throw new Exception( "Not exactly 1 item at " + key );
					}
				} catch( Exception e1 ) {
					e1.printStackTrace();
					System.out.println( "Removing " + key + ": " + e1.toString() );
					try {
						svcdm.removeEntry( key );
					} catch( Exception e2 ) {
						e2.printStackTrace();
					}
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public void send( Command cmd ) {
		// A client whose write fails is logged and skipped, and the others still receive the
		// command.
		synchronized( clients ) {
			for( Iterator it = clients.values().iterator();
				it.hasNext(); )
			{
				Context ctx = (Context)it.next();
				try {
					ctx.send( cmd );
				} catch( IOException ioe ) {
					ioe.printStackTrace();
				}
			}
		}
	}
	
	public void doSendDocument( String key ) {
	}

	public DocumentInfo getDocument( String key ) {
		synchronized( documents ) {
			if( documents.containsKey( key ) ) {
				DocumentInfo doc = (DocumentInfo)documents.get( key );
				return doc;
			} else {
				return null;
			}
		}
	}
	
	private static int counter = 1;
	public void doAddDocument( DocumentInfo doc ) {
		String key = doc.getKey();
		// The new key is built from a process-wide counter plus the current time in milliseconds;
		// the third add, for example, gets Doc.3.<millis>. The class lock stops two adds from
		// taking the same counter value.
		synchronized( DocumentService.class ) {
			key = "Doc." + (counter++) + "." + System.currentTimeMillis();
		}
		doc.setKey( key );
		Command sent = null;
		doc.prep( this );
		try {
			String resourceName = DOCUMENT_STORE + ":" + key;
			svcdm.createEntry( resourceName );
			// Stored as a one-element list, which is the shape checkDataStore expects on reload.
			ArrayList al = new ArrayList();
			al.add( doc );
			svcdm.set( resourceName, al );
			synchronized( documents ) {
				// Only a key not already in the map is added and broadcast; if persisting throws,
				// nothing is added or sent.
				if( !documents.containsKey( key ) ) {
					documents.put( key, doc );
					sent = new AddDocumentCommand( doc );
				}
			}
		} catch( Exception e ) {
			e.printStackTrace();
		}
		// Broadcasting after the documents lock is released keeps slow client writes from holding
		// up document lookups.
		if( sent != null ) {
			send( sent );
		}
	}
	
	public void doRemoveDocument( String key ) {
		Command removed = null;
		synchronized( documents ) {
			if( documents.containsKey( key ) ) {
				DocumentInfo doc = (DocumentInfo)documents.get( key );
				documents.remove( key );
				// The map entry and the stored entry are removed together under the lock; clients
				// are told only after it is released.
				svcdm.removeEntry( DOCUMENT_STORE + ":" + key );
				removed = new RemoveDocumentCommand( doc );
			}
		}
		if( removed != null ) {
			send( removed );
		}
	}
	
	public void doUpdateDocument( String key, DocumentInfo newDoc ) {
		Command updated = null;
		synchronized( documents ) {
			if( documents.containsKey( key ) ) {
				DocumentInfo oldDoc = (DocumentInfo)documents.get( key );
				// The replacement takes over the old key and is prepared and persisted like an
				// added document; updates for unknown keys are ignored.
				newDoc.setKey( key );
				newDoc.prep( this );
				documents.put( key, newDoc );
				ArrayList al = new ArrayList();
				al.add( newDoc );
				svcdm.set( DOCUMENT_STORE + ":" + key, al );
				updated = new UpdateDocumentCommand( oldDoc, newDoc );
			}
		}
		if( updated != null ) {
			send( updated );
		}
	}
	
	/**
	 * Owns one client's connection: any thread may write through the synchronized send, only the
	 * thread started in the constructor reads, and all document operations go to the outer
	 * service.
	 */
	class Context implements Runnable, Sender, DocumentStore {
		//wraps a client socket and the thread reading commands from it.
		protected Session s;
		protected Socket sock;
		ObjectOutputStream os;
		ObjectInputStream is;
		
		Thread anim;
		
		public Context( Session session ) throws IOException {
			s = session;
			sock = session.getSocket();
			// Only the output stream is created here; the input stream is opened on the reader
			// thread, because ObjectInputStream's constructor blocks until the peer's stream
			// header arrives.
			os = new ObjectOutputStream( sock.getOutputStream() );
			anim = new Thread( this );
			anim.start();
			// Each existing document is sent as an AddDocumentCommand; the documents lock keeps
			// the set stable during the dump, and a write failure stops it.
			dumpDocuments();
		}
		
		public void dumpDocuments() {
			synchronized( documents ) {
				try {
					for( Iterator docit = documents.values().iterator();
						docit.hasNext(); )
					{
						send( new AddDocumentCommand( (DocumentInfo)docit.next() ) );
					}
				} catch( IOException ioe ) {
					System.out.println( "[DocSvc.Context]: dump failed: " + ioe );
				}
			}
		}
		
		/**
		 * Synchronized so that commands from the broadcast and from the dump never interleave on
		 * the stream.
		 */
		public synchronized void send( Command cmd ) throws IOException {
			os.writeObject( cmd );
		}
		
		public void run() {
			try {
				is = new ObjectInputStream( sock.getInputStream() );
				// Only classes accepted by Command.CLASSES are deserialized.
				is.setObjectInputFilter( Command.CLASSES );
				// Loops while this thread is still the Context's reader, and ends on end of stream
				// or an I/O error.
				while( anim == Thread.currentThread() ) {
					try {
						Command cmd = (Command)is.readObject();
						System.out.println( "[DocSvc]: got command " + cmd );
						// The Context serves as both store and sender: store calls reach the outer
						// service, while any use of the sender argument writes to this client
						// only.
						cmd.perform( this, this );
					} catch( ClassCastException cce ) {
						System.out.println( "[DocSvc]: Received a non-command: " + cce );
					} catch( ClassNotFoundException cnfe ) {
						System.out.println( "[DocSvc]: " + cnfe );
					}
				}
			} catch( EOFException eofe ) {
				//client disconnected
			} catch( IOException ioe ) {
				ioe.printStackTrace();
			} finally {
				// However the loop ends, the session is removed and its socket is closed.
				endSession( s );
			}
		}
		
		public DocumentInfo getDocument( String key ) {
			return DocumentService.this.getDocument( key );
		}
		
		public void doAddDocument( DocumentInfo doc ) {
			DocumentService.this.doAddDocument( doc );
		}
		
		public void doRemoveDocument( String key ) {
			DocumentService.this.doRemoveDocument( key );
		}
		
		public void doUpdateDocument( String key, DocumentInfo newDoc ) {
			DocumentService.this.doUpdateDocument( key, newDoc );
		}
	}
}
