/*
 * Asks the holder of a document to start sending its content; only the key and chunk size travel.
 * Performing replies "Document not found" for an unknown key, and otherwise calls doSendDocument
 * with the same sender and chunk size when the document is an IndirectDocument.
 */
package com.sun.awc.mc.document.commands;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.IndirectDocument;

import java.io.IOException;

public class StartDownloadCommand implements Command {
    private String key;
    int chunksize;

    public StartDownloadCommand(DocumentInfo doc, int chunksize) {
	key = doc.getKey();
	this.chunksize = chunksize;
    }

    public void perform(DocumentStore store, Sender sender) {
	DocumentInfo doc = store.getDocument(key);

	if (doc == null) {
	    try {
		sender.send(new DownloadErrorCommand(key,"Document not found"));
	    } catch (IOException ioe) { }
	    return;
	}

	if (doc instanceof IndirectDocument) {
	    IndirectDocument idoc = (IndirectDocument)doc;
	    idoc.doSendDocument(sender, chunksize);
	}
    }
}
