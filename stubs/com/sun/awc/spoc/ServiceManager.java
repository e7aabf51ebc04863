/* Stand-in for the SPoC server's API (the server can't be had here): the host that manages services. */
package com.sun.awc.spoc;

public interface ServiceManager {
}
