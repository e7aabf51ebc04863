package com.sun.awc.mc.document.commands;

import com.sun.awc.mc.document.DocumentStore;

import java.io.ObjectInputFilter;
import java.io.Serializable;

/**
 * Documents can be added removed and update on the server and client.  
 */

public interface Command extends Serializable {
    /**
     * The only classes that commands and the documents' data are read as.
     */
    public static final ObjectInputFilter CLASSES =
	ObjectInputFilter.Config.createFilter(
	    "com.sun.awc.mc.**;java.util.Date;java.util.HashMap;java.util.Map$Entry;java.net.URL;!*");

    /**
     * Runs on the receiving side. Replies, such as download errors, go back through sender.
     */
    public void perform(DocumentStore store, Sender sender);
}
