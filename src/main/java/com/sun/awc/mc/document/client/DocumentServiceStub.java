/*
 * Client end of a document-sharing connection. The constructor sends the first credential the
 * local user holds and waits for an OK line, then opens object streams and starts a reader thread.
 * That thread runs each received Command against the inner Store, which keeps the document map and
 * tells listeners of adds, removes and updates. Local callers change documents only by sending
 * commands through addDocument, removeDocument and updateDocument. Holders share one stub through
 * retain and release, and the last release stops the reader and closes the socket.
 */
package com.sun.awc.mc.document.client;

import com.sun.awc.mc.LocalUser;
import com.sun.awc.mc.User;
import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentServiceListener;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.commands.AddDocumentCommand;
import com.sun.awc.mc.document.commands.Command;
import com.sun.awc.mc.document.commands.RemoveDocumentCommand;
import com.sun.awc.mc.document.commands.Sender;
import com.sun.awc.mc.document.commands.UpdateDocumentCommand;
import com.sun.awc.mc.meeting.UserImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DocumentServiceStub 
	implements Runnable, Sender {

    /**
     * Tried in this order; only the first one the user holds is sent.
     */
    public static final String[] credentialtypes = {
	"spoc:auth:cookie",
	"spoc:auth:SunLDAP",
	"spoc:auth:id-tester",
    };

    ObjectOutputStream os;
    ObjectInputStream is;
    Socket s;

    /**
     * The reader thread; run keeps looping only while this field still refers to the running
     * thread, so setting it to null stops the loop.
     */
    Thread anim;

    List listeners;

    HashMap documents;

    Store store;

    User me;

    /**
     * Holders counted by retain minus release; the stub closes when this falls to zero or below.
     */
    private int clientcount = 0;

    /**
     * Cleared by close; after that retain refuses new holders.
     */
    private boolean alive = true;


    public DocumentServiceStub(Socket s, LocalUser me) 
	throws IOException {
	OutputStream raw = s.getOutputStream();
	PrintStream ps = new PrintStream(raw);
	Object credential;

	for (int i = 0; i < credentialtypes.length; i++) {
	    if ((credential = me.getCredential(credentialtypes[i])) != null) {
		// Handshake: a line with the credential type and the service name, then the credential's
		// string form, each ended by CRLF.
		ps.print(credentialtypes[i] + " spoc:services:document\r\n");
		ps.print(credential + "\r\n");
		initialize(s, me);
		return;
	    }
	}
	// With no known credential the socket is closed before the failure is reported.
	s.close();
	throw new IOException( "Can't find any known credentials." );
    }


    private void initialize(Socket s, User me) throws IOException {
	this.s = s;
	store = new Store();

	InputStream in = s.getInputStream();

	// The server must answer exactly the four bytes O, K, CR, LF; a read of -1 at end of stream
	// also fails here.
	if (in.read() != 'O' ||
	    in.read() != 'K' ||
	    in.read() != '\r' ||
	    in.read() != '\n') {
	    System.out.println("authentication failed");
	    s.close();
	    throw new IOException("authentication failed");
	}

	// Reads block at most INPUT_TIMEOUT, so run regularly wakes from readObject to recheck anim
	// after a release.
	s.setSoTimeout(INPUT_TIMEOUT);
	
	this.me = new UserImpl(me);

	documents = new HashMap();
	listeners = new ArrayList();

	// The output stream is made first because the ObjectInputStream constructor blocks until the
	// peer's stream header arrives; the reverse order on both ends would wait forever.
	os = new ObjectOutputStream(s.getOutputStream());
	is = new ObjectInputStream(s.getInputStream());
	// A class outside Command.CLASSES is rejected while reading; the rejection surfaces in run as
	// an IOException, which ends the connection.
	is.setObjectInputFilter(Command.CLASSES);

	// Started last so the reader thread finds every field above already set.
	anim = new Thread(this);
	anim.start();
    }

    /**
     * Returns false once closed, and the count grows only while alive, so a caller that gets false
     * must not use the stub.
     */
    public synchronized boolean retain() {
	if (alive) {
	    clientcount++;
	}
	return alive;
    }

    public synchronized void release() {
	clientcount--;
	// The release that brings the count to zero stops the reader; anim then stays null, so later
	// releases skip this block.
	if (clientcount <= 0 && anim != null) {
	    anim.interrupt();
	    anim = null;
	    close();
	}
    }

    private synchronized void close() {
	alive = false;
	try {
	    s.close();
	} catch (IOException ioe) { }
    }

    public User getMe() {
	return me;
    }


    /**
     * A new listener first gets documentAdded for every document already held, so it starts with
     * the current set; the two locks are taken one after the other, not nested.
     */
    public void addListener(DocumentServiceListener dsl) {
	synchronized (listeners) {
	    if (!listeners.contains(dsl)) {
		listeners.add(dsl);
	    }
	}
	synchronized (documents) {
	    Iterator it = documents.values().iterator();
	    while (it.hasNext()) {
		DocumentInfo doc = (DocumentInfo)it.next();
		dsl.documentAdded(doc);
	    }
	}
    }


    public void removeListener(DocumentServiceListener dsl) {
	synchronized (listeners) {
	    listeners.remove(dsl);
	}
    }

    /**
     * Applies received commands to the local map; each method changes the map under its lock, then
     * notifies listeners outside it, and only when the map actually changed.
     */
    class Store implements DocumentStore {
	public void doAddDocument(DocumentInfo doc) {
	    String key = doc.getKey();
	    boolean added = false;

	    synchronized (documents) {
		if (!documents.containsKey(key)) {
		    // Lets the document send its own commands back through this stub.
		    doc.setSender(DocumentServiceStub.this);
		    documents.put(key, doc);
		    added = true;
		}
	    }
	    if (added) {
		synchronized (listeners) {
		    Iterator it = listeners.iterator();
		    while (it.hasNext()) {
			DocumentServiceListener dsl = 
			    (DocumentServiceListener)it.next();
			dsl.documentAdded(doc);
		    }
		}
	    }
	}

	public void doRemoveDocument(String key) {
	    DocumentInfo doc = null;
	    synchronized (documents) {
		if (documents.containsKey(key)) {
		    doc = (DocumentInfo)documents.get(key);
		    documents.remove(key);
		}
	    }
	    if (doc != null) {
		synchronized (listeners) {
		    Iterator it = listeners.iterator();
		    while (it.hasNext()) {
			DocumentServiceListener dsl = 
			    (DocumentServiceListener)it.next();
			dsl.documentRemoved(doc);
		    }
		}
	    }
	}

	/**
	 * An update for a key not held is dropped, never inserted.
	 */
	public void doUpdateDocument(String key, DocumentInfo newDoc) {
	    DocumentInfo oldDoc = null;
	    synchronized (documents) {
		if (documents.containsKey(key)) {
		    oldDoc = (DocumentInfo)documents.get(key);
		    newDoc.setSender(DocumentServiceStub.this);
		    documents.put(key, newDoc);
		}
	    }
	    if (oldDoc != null) {
		synchronized (listeners) {
		    Iterator it = listeners.iterator();
		    while (it.hasNext()) {
			DocumentServiceListener dsl = 
			    (DocumentServiceListener)it.next();
			dsl.documentUpdated(oldDoc, newDoc);
		    }
		}
	    }
	}

	public DocumentInfo getDocument(String key) {
	    DocumentInfo  info;
	    synchronized (documents) {
		info = (DocumentInfo)documents.get(key);
	    }
	    return info;
	}
    }

    /**
     * Failures are printed and swallowed, so the IOException that Sender allows never reaches
     * callers.
     */
    public void send(Command cmd) {
	try {
	    os.writeObject(cmd);
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}
    }


    /**
     * Only sends the request; the local map changes only when run performs a received command.
     */
    public void addDocument(DocumentInfo doc) {
	send(new AddDocumentCommand(doc));
    }


    public void removeDocument(DocumentInfo doc) {
	send(new RemoveDocumentCommand(doc));
    }


    public void updateDocument(DocumentInfo oldDoc, DocumentInfo newDoc) {
	send(new UpdateDocumentCommand(oldDoc, newDoc));
    }

    public void run() {
	Object obj = null;

	while (anim == Thread.currentThread()) {
	    try {
		obj = is.readObject();
		Command cmd = (Command)obj;
		// Passing this as sender lets a command reply, for example with a DownloadErrorCommand,
		// over the same socket.
		cmd.perform(store, this);
	    } catch (ClassCastException caste) {
		caste.printStackTrace();
		System.out.println(caste.toString() + ":");
		System.out.println(" ... got " + obj);
	    } catch (SocketTimeoutException ste) {
	    } catch (IOException ioe) {
		// End of stream, a filter rejection or a closed socket ends the connection and the thread.
		close();
		break;
	    } catch (ClassNotFoundException cce) {
	    }
	}
    }

    /**
     * In milliseconds, applied with setSoTimeout.
     */
    public static final int INPUT_TIMEOUT = 500;
}
