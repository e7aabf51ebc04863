/* Stand-in for the SPoC server's API (the server can't be had here): the policy enforcement point. */
package com.sun.awc.spoc;

public interface PEP {
	public boolean checkPermit( String identity, String resource, String action );
}
