/*
 * A DocumentMenu builds and maintains a "Documents" menu for a meeting's document service. setup
 * rebuilds the fixed entries: the browser home page, the PDF viewer, and a join/leave item. As a
 * DocumentServiceListener, the menu adds, removes or replaces one item for each document key.
 * Joining looks up the meeting by name, opens a socket, wraps it in a stub, and closes any current
 * meeting before switching. Leaving releases the stub and rebuilds the menu without a meeting. The
 * join/leave item toggles between these two paths depending on whether a stub is held.
 */
package com.sun.awc.mc.document.client;

import com.sun.awc.mc.User;
import com.sun.awc.mc.document.Document;
import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentServiceListener;
import com.sun.awc.mc.meeting.LocalUserImpl;
import com.sun.awc.spoc.announce.AnnounceClient;

import java.awt.event.ActionEvent;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Computes a menu full of document names, which, when chosen, pops
 * up a view (whether internally or through a browser) of that document.
 * This menu tracks the addition/removal of documents, 
 * and re -computes itself appropriately.
 */
public class DocumentMenu implements DocumentServiceListener  {

    DocumentServiceStub dss;
    /**
     * This map holds document keys mapped to their menu items, so a removal can find the item to
     * take out.
     */
    HashMap actions = new HashMap();
    JMenu docmenu;
    User me;
    JMenuItem meetingControl;

    public DocumentMenu() {
	// With no stub, only the fixed entries are built and the control item reads "Join meeting...".
	setup(null);
    }

    public DocumentMenu(String meetingName, LocalUserImpl me) {
	this.me = me;
	openMeeting(me, meetingName);
	// If openMeeting failed, docmenu is still null here, so the menu is built in the not-joined
	// state.
	if (docmenu == null) setMeeting(null);
    }

    public DocumentMenu(DocumentServiceStub ds) {
	setMeeting(ds);
    }

    public JMenu getMenu() {
	return docmenu;
    }

    protected void setMeeting(DocumentServiceStub ds) {
	this.dss = ds;
	String action = null;
	// setup runs before addListener, so documents reported later land in a freshly rebuilt menu.
	setup(ds);
	if (dss != null) {
	    dss.addListener(this);
	    meetingControlAction.putValue(Action.NAME, "Leave meeting");
	    action = JOINED;
	} else {
	    meetingControlAction.putValue(Action.NAME, "Join meeting...");
	    action = LEFT;
	}
    }

    public void openMeeting(LocalUserImpl me, String name) {
	try {
	    String uri = 
		AnnounceClient.findSpoc(name,
								   "spoc");

	    /*
	     * Connect to the SPoC, then, copy all the info to the doc menu.
	     */
	    Socket sock = AnnounceClient.socketFromURI(uri); 
	    DocumentServiceStub ds = new DocumentServiceStub(sock, me);
	    // The new stub is made before the old meeting closes. A failed lookup or connect throws
	    // earlier, and that leaves the current meeting untouched.
	    if (this.dss != null) { this.closeMeeting(); }
	    setMeeting(ds);
	} catch(Exception e) {
	    System.out.println("Problems opening meeting '"+
					   name+"':");
	    System.out.println(e);
	}
    }

    public void closeMeeting() {
	if (this.dss != null) {
	    // The stub is released first. Then the document items are removed, and setMeeting(null)
	    // rebuilds the fixed entries.
	    this.dss.release();
	    Iterator it = actions.values().iterator();
	    while (it.hasNext()) {
		JMenuItem item = (JMenuItem)it.next();
		docmenu.remove(item);
	    }
	    actions.clear();
	    setMeeting(null);
	}
    }

    public void release() {
	if (dss != null) dss.release();
    }

    protected void doMeetingControl() {
	if (dss != null) {
	    closeMeeting();
	} else {
	    /*
	     * No meeting.
	     */
	    String mname = JOptionPane.showInputDialog(
		    "Please enter the name of the meeting:");
	    // A null name means the dialog was cancelled. An empty name is ignored as well.
	    if (mname == null|| mname.length() <= 0) {
	    } else {
		openMeeting((LocalUserImpl)me, mname);
	    }
	}
    }

    Action meetingControlAction = new AbstractAction("Join meeting...") {
	public void actionPerformed(ActionEvent evt) {
	    doMeetingControl();
	}
    };


    protected void setup(DocumentServiceStub dss) {
	if (docmenu == null) {
	    docmenu = new JMenu("Documents");
	} else {
	    // removeAll also drops the document items, so the key map is emptied in step with the
	    // menu.
	    docmenu.removeAll();
	    actions.clear();
	}
	// Every setup with a stub calls retain on it, and closeMeeting and release give it up.
	if (dss != null) { dss.retain(); }
	URL homepage = null;
	try {
	    homepage = new URL("http://docs.example/mc");
	} catch(MalformedURLException mue) { }
        docmenu.add(
	    new DocumentAction(dss, 
		new Document("Browser", "text/html", homepage,
		"1.0", new Date())));
        docmenu.add(
	    new DocumentAction(dss, 
		new Document("PDFViewer", "application/pdf", null,
		"1.0", new Date())));
	meetingControl = docmenu.add(meetingControlAction);
        // Document items added later are appended below this separator.
        docmenu.addSeparator();
    }

    /**
     * From DocumentServiceListener
     */
    public void documentAdded(DocumentInfo doc) {
        JMenuItem item = docmenu.add(new DocumentAction(dss, doc));
	actions.put(doc.getKey(), item);
    }

    /**
     * From DocumentServiceListener
     */
    public void documentRemoved(DocumentInfo doc) {
	JMenuItem item = (JMenuItem)actions.get(doc.getKey());
	actions.remove(doc.getKey());
	// An unknown key gets null from the map, and in that case nothing is removed.
	if (item != null) {
	    docmenu.remove(item);
	}
    }

    /**
     * From DocumentServiceListener (actually a remove & add)
     */
    public void documentUpdated(DocumentInfo oldDoc, DocumentInfo newDoc) {
	// An update removes the item under the old key and then appends the new document at the end of
	// the menu.
	documentRemoved(oldDoc);
	documentAdded(newDoc);
    }

    public static final String JOINED = "Joined";
    public static final String LEFT = "Left";
}
