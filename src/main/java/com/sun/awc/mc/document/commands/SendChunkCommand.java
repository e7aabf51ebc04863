/*
 * Carries one piece of a document's content, handing chunk, loc, len and tot unchanged to
 * chunkReceived when the document is a DownloadListener; other documents drop it. An unknown key
 * is answered with a "Document not found" error through the sender.
 */
package com.sun.awc.mc.document.commands;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;
import com.sun.awc.mc.document.DownloadListener;

import java.io.IOException;

public class SendChunkCommand implements Command {
    private String key;
    private byte[] chunk;
    private int loc, len, tot;

    public SendChunkCommand(String key, byte[] chunk, int loc, int len, int tot) {
	this.key = key;
	this.chunk = chunk;
	this.loc = loc;
	this.len = len;
	this.tot = tot;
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
	    idoc.chunkReceived(chunk, loc, len, tot);
	}
    }
}
