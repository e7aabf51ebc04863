/*
 * A Document is a plain local DocumentInfo. The constructor sets every field, and the getters
 * return the fields unchanged. The data is already in memory, so nothing is transferred. setSender
 * only stores the sender, and prep does nothing.
 */
package com.sun.awc.mc.document;

import com.sun.awc.mc.document.commands.Sender;

import java.util.Date;

public class Document implements DocumentInfo {
    protected String key;
    protected String name;
    protected String type;
    protected String version;
    protected Date modified;
    /**
     * This field is transient, so a serialized copy arrives with no sender and must be given one
     * through setSender.
     */
    protected transient Sender upsender;
    protected Object data;

    public Document() {
    }

    public Document(String name, String type, Object source,
		    String version, Date modified) {
	// The key starts out equal to the name. setKey can change it later without changing the name.
	this.key = name;
	this.data = source;
	this.name = name;
	this.type = type;
	this.version = version;
	this.modified = modified;
    }

    public String getKey() {
	return key;
    }

    public void setKey(String key) {
	this.key = key;
    }

    public Object getData(DownloadListener dl) {
	// The data is local, so the listener is told at once that the download is complete, before the
	// data is returned.
	if (dl != null) dl.downloadComplete();
	return data;
    }

    public String getName() {
	return name;
    }

    public String getTypeDescription() {
	return type;
    }

    public String getVersion() {
	return version;
    }

    public Date getModificationDate() {
	return modified;
    }

    public void setSender(Sender sender) {
	this.upsender = sender;
    }

    public void prep(Sender sender) {
    }

    public String toString() {
	return getName()+" ("+getTypeDescription()+", v"+getVersion()+
	    ") on "+getModificationDate();
    }
}
