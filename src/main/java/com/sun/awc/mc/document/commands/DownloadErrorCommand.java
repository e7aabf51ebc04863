/*
 * Passes a transfer failure for a key to that document's DownloadListener; other documents ignore
 * it. Example: peer A lacks key k and sends "Document not found"; peer B also lacks k, sees that
 * exact message and returns, so the exchange stops there.
 */
package com.sun.awc.mc.document.commands;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.DownloadListener;

import java.io.IOException;

public class DownloadErrorCommand implements Command {
    private String key, message;

    public DownloadErrorCommand(String key, String message) {
	this.key = key;
	this.message = message;
    }

    public void perform(DocumentStore store, Sender sender) {
	DocumentInfo doc = store.getDocument(key);

	if (doc == null) {
	    /* Answering an answer to one of ours would never end. */
	    if ("Document not found".equals(message)) return;
	    try {
		sender.send(new DownloadErrorCommand(key,"Document not found"));
	    } catch (IOException ioe) { }
	    return;
	}

	if (doc instanceof DownloadListener) {
	    DownloadListener idoc = (DownloadListener)doc;
	    idoc.downloadError(message);
	}
    }
}
