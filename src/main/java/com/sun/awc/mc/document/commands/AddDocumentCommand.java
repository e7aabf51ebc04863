/*
 * Carries a whole document; performing hands it to the store's add, which in the client's Store
 * ignores a key already present.
 */
package com.sun.awc.mc.document.commands;

import com.sun.awc.mc.document.DocumentInfo;
import com.sun.awc.mc.document.DocumentStore;

import java.io.Serializable;

public class AddDocumentCommand implements Command, Serializable {
    private DocumentInfo doc;

    public AddDocumentCommand(DocumentInfo doc) {
	this.doc = doc;
    }

    public void perform(DocumentStore store, Sender sender) {
	store.doAddDocument(doc);
    }

}
