/* Stand-in for the SPoC server's API (the server can't be had here): a client's authenticated connection. */
package com.sun.awc.spoc;

import java.net.Socket;

public interface Session {
	public PEP getPEP();
	public String getIdentity();
	public Socket getSocket();
}
