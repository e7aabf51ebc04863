package com.sun.awc.mc.document.commands;

import com.sun.awc.mc.document.DocumentStore;

import java.io.Serializable;

/**
 * Documents can be added removed and update on the server and client.  
 */

public interface Command extends Serializable {

    public void perform(DocumentStore store, Sender sender);
}
