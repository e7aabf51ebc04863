/* Stand-in for the SPoC server's API (the server can't be had here): a service's data store,
 * a tree of ':'-separated entry names, each entry holding a List. */
package com.sun.awc.spoc;

import java.util.List;

public interface DataManager {
	public void createEntry( String name );
	/** The last name part of each child of the entry. */
	public List getChildren( String name );
	public List get( String name );
	public void set( String name, List value );
	public void removeEntry( String name );
}
