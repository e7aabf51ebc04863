package com.sun.awc.mc;

import java.util.Set;

/**
 * A User on this side of the connection, which also carries a phone number and credentials by
 * type.
 */
public interface LocalUser extends User {
    /**
     * Returns a string representing the phone number of this user.
     */
    public String getPhoneNumber();
    /**
     * Returns a list of the types of credentials available.
     */
    public Set getCredentialTypes();
    /**
     * Returns the object containing the type of credential asked for,
     * or null if this user does not have that type.
     */
    public Object getCredential(String type);
}
