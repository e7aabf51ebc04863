/*
 * Holds a user's ID and display name in plain mutable fields, set one by one through the setters
 * or copied from another User by the copying constructor.
 */
package com.sun.awc.mc.meeting;

import com.sun.awc.mc.User;

public class UserImpl implements User {
    private String id;
    private String displayName;

    /**
     * Leaves both fields null until the setters run.
     */
    public UserImpl() {
    }

    /**
     * Copies the ID and display name of another user (no credentials).
     */
    public UserImpl(User user) {
	this.id = user.getID();
	this.displayName = user.getDisplayName();
    }

    public String getID() {
	return id;
    }

    public void setID(String id) {
	this.id = id;
    }

    public String getDisplayName() {
	return displayName;
    }

    public void setDisplayName(String displayName) {
	this.displayName = displayName;
    }
}
