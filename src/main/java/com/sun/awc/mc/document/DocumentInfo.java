package com.sun.awc.mc.document;

import com.sun.awc.mc.document.commands.Sender;

import java.io.Serializable;
import java.util.Date;

/**
 * These DocumentInfo objects keep track of documents, and
 * request downloads.
 */
public interface DocumentInfo extends Serializable {
    /**
     * The key, not the name, is what stores and menus look documents up by; it may change after
     * construction.
     */
    public String getKey();
    public void setKey(String key);

    /**
     * Returns the name of the document.
     * Must not return null!
     */
    public String getName();

    /**
     * Returns the mime-type of the document.
     * Must not return null!
     */
    public String getTypeDescription();

    /**
     * Returns the version tag (typically a Date).
     */
    public String getVersion();

    /**
     * Returns the date when this document last changed.
     */
    public Date getModificationDate();

    /**
     * Returns the document, whether it is local or not.
     */
    public Object getData(DownloadListener dl);

    /**
     * Sets the Sender that will be used to forward document data across
     * the wire.  If the data is local, may be ignored.
     */
    void setSender(Sender sender);

    /**
     * Prepare this DocumentInfo for sending.  Whether this means encoding
     * the data, or "downsizing" this object.
     */
    void prep(Sender sender);
}
