/*
 * Tells the receiver a document's transfer finished. For an unknown key it replies with a
 * "Document not found" error through the sender, dropping any IOException; a document that is a
 * DownloadListener gets downloadComplete, others nothing.
 */
package com.sun.awc.mc.document.commands;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.DownloadListener;

import java.io.IOException;

public class DownloadCompleteCommand implements Command {
    private String key;

    public DownloadCompleteCommand(String key) {
	this.key = key;
    }

    public void perform(DocumentStore store, Sender sender) {
	DocumentInfo doc = store.getDocument(key);

	if (doc == null) {
	    try {
		sender.send(new DownloadErrorCommand(key,"Document not found"));
	    } catch (IOException ioe) { }
	    return;
	}

	if (doc instanceof DownloadListener) {
	    DownloadListener idoc = (DownloadListener)doc;
	    idoc.downloadComplete();
	}
    }
}
