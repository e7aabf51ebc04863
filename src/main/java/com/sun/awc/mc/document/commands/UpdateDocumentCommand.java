/*
 * Carries the old document's key and the whole new document; performing replaces the entry under
 * that key, and the client's Store skips keys it does not hold, so an update there never adds a
 * document.
 */
package com.sun.awc.mc.document.commands;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;

import java.io.Serializable;

public class UpdateDocumentCommand implements Command, Serializable {
    private String key;
    private DocumentInfo newDoc;

    public UpdateDocumentCommand(DocumentInfo oldDoc, DocumentInfo newDoc) {
	this.newDoc = newDoc;

	key = oldDoc.getKey();
    }



    public void perform(DocumentStore store, Sender sender) {
	store.doUpdateDocument(key,newDoc);
    }

}
