/* Stand-in for the SPoC server's API (the server can't be had here): a plug-in service. */
package com.sun.awc.spoc;

public interface Service {
	public String getIdentifier();
	public void setDataManager( DataManager dm );
	public void setServiceManager( ServiceManager sm );
	public void serviceRemoval( Service removed );
	public void acceptSession( Session session );
}
