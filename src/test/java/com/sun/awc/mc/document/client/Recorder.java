/*
 * Implements the three listener interfaces the tests use and turns each callback into a line of
 * text on a thread-safe queue, which await reads from the test thread. Added and updated documents
 * are also kept by name for later lookups, and download chunks are only counted.
 */
package com.sun.awc.mc.document.client;

import static org.junit.Assert.assertNotNull;

import com.sun.awc.mc.User;
import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentServiceListener;
import com.sun.awc.mc.document.DownloadListener;
import com.sun.awc.mc.document.pageable.PageListener;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records what a member's listeners hear, as lines of text. */
public class Recorder implements DocumentServiceListener, DownloadListener, PageListener {
    /**
     * Callbacks arrive on other threads, so events go through a blocking queue that the test
     * thread can poll.
     */
    LinkedBlockingQueue events = new LinkedBlockingQueue();
    HashMap docs = new HashMap();
    int chunks;

    /** Waits for that event, passing over others. */
    public void await(String event) throws InterruptedException {
	Object seen;
	do {
	    // Each poll waits up to 10 seconds. Events that don't match are dropped, so an event
	    // already passed over cannot be awaited later.
	    seen = events.poll(10, TimeUnit.SECONDS);
	    assertNotNull("waited for " + event, seen);
	} while (!seen.equals(event));
    }

    public DocumentInfo doc(String name) {
	return (DocumentInfo)docs.get(name);
    }

    public void documentAdded(DocumentInfo doc) {
	docs.put(doc.getName(), doc);
	events.add("added " + doc.getName());
    }

    public void documentRemoved(DocumentInfo doc) {
	events.add("removed " + doc.getName());
    }

    public void documentUpdated(DocumentInfo oldDoc, DocumentInfo newDoc) {
	// Stored under the new name; the entry for the old name is kept, just as removals keep theirs.
	docs.put(newDoc.getName(), newDoc);
	events.add("updated " + oldDoc.getName() + " to " + newDoc.getName());
    }

    public void chunkReceived(byte[] buf, int start, int len, int tot) {
	chunks++;
    }

    public void downloadComplete() {
	events.add("complete");
    }

    public void downloadError(String msg) {
	events.add("error " + msg);
    }

    public void userJoined(User ui) {
	events.add("joined " + ui.getID());
    }

    public void userLeft(String id) {
	events.add("left " + id);
    }

    public void presenterChanged(String id) {
	events.add("presenter " + id);
    }

    public void pageChanged(String id, int page) {
	events.add("page " + id + " " + page);
    }
}
