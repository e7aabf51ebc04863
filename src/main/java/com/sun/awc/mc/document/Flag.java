/*
 * A Flag is a thread signal. set() marks the flag, wakes all waiters, and returns true only if the
 * flag was clear before. clear() resets it.
 */
package com.sun.awc.mc.document;

public class Flag {
    private boolean isSet;

    public synchronized boolean set() {
	boolean ret = !isSet;
	isSet = true;
	notifyAll();
	return ret;
    }

    public synchronized boolean clear() {
	boolean ret = isSet;
	isSet = false;
	return ret;
    }

    public synchronized void waitForFlag() {
	if (!isSet) {
	    try {
		wait();
	    } catch(InterruptedException ie) {
		;
	    }
	}
    }
}
