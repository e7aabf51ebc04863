/*
 * Holds a local user's phone number and credential objects keyed by credential type, on top of the
 * inherited user data, with all credential calls going through one HashMap made in the
 * constructor.
 */
package com.sun.awc.mc.meeting;

import com.sun.awc.mc.LocalUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LocalUserImpl extends UserImpl implements LocalUser {
    private String phoneNumber;
    private Map credentials;

    public LocalUserImpl() {
	credentials = new HashMap();
    }

    public String getPhoneNumber() {
	return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
	this.phoneNumber = phoneNumber;
    }

    public Object getCredential(String credentialType) {
	// Returns null when no credential of that type was added.
	return credentials.get(credentialType);
    }

    public Set getCredentialTypes() {
	// The key set is a live view of the map, so later add or remove calls change it.
	return credentials.keySet();
    }

    public void addCredential(String credentialType, Object credential) {
	// Adding a type that is already present replaces its earlier credential.
	credentials.put(credentialType, credential);
    }

    public void removeCredential(String credentialType) {
	credentials.remove(credentialType);
    }
}
