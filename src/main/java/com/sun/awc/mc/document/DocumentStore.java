package com.sun.awc.mc.document;

/**
 * Interface to a local document store.  This can be used to store
 * documents, such as in the case of a baord where the documents to
 * be used during the meeting are all known a priori.
 */
public interface DocumentStore {
    /**
     * Given the key of a document, returns the Document info object
     * associated with that Document.
     */
    public DocumentInfo getDocument(String key);

    /**
     * Add or update a document in the local document set.
     */
    public void doAddDocument(DocumentInfo info);

    /**
     * Remove a document from the local document set.
     */
    public void doRemoveDocument(String key);

    /**
     * An update is basically a remove followed by an add.
     */
    public void doUpdateDocument(String key, DocumentInfo info);
}
