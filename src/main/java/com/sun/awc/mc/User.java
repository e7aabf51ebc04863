package com.sun.awc.mc;

import java.io.Serializable;

/**
 * Serializable, so a user can be written into streams; getID, not getDisplayName, names this user
 * to other participants.
 */
public interface User extends Serializable {
    /**
     * Returns the name of this user that is to be displayed in
     * graphical interfaces, etc.
     */
    public String getDisplayName();
    /**
     * Returns the id string for this user.  This string is
     * what should be passed to other users when referring
     * to this one during communication between meeting 
     * participants.  This may be an email address, an imgname
     * or SIP name, etc.
     */
    public String getID();
}
