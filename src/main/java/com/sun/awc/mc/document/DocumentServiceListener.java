package com.sun.awc.mc.document;

/**
 * The DocumentServiceListener gets notification of all the various
 * document events.  These are probably called from the swing thread.
 */
public interface DocumentServiceListener {
    public void documentAdded(DocumentInfo doc);
    public void documentRemoved(DocumentInfo doc);
    /**
     * Receivers may treat this as a removal of oldDoc followed by an add of newDoc.
     */
    public void documentUpdated(DocumentInfo oldDoc, DocumentInfo newDoc);
}
