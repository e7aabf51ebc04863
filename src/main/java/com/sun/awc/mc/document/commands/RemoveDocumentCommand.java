/*
 * Carries only the document's key, taken when built; performing removes by key, and the client's
 * Store ignores a key it does not hold.
 */
package com.sun.awc.mc.document.commands;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;

import java.io.Serializable;

public class RemoveDocumentCommand implements Command, Serializable {
    private String key;

    public RemoveDocumentCommand(DocumentInfo doc) {
	key = doc.getKey();
    }

    public void perform(DocumentStore store, Sender sender) {
	store.doRemoveDocument(key);
    }

}
