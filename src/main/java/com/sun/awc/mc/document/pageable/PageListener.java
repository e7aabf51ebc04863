/*
 * Callbacks for users joining or leaving, presenter changes and per-user page changes.
 */
package com.sun.awc.mc.document.pageable;

import com.sun.awc.mc.User;

public interface PageListener {
	public void userJoined( User ui );
	public void userLeft( String id );
	public void presenterChanged( String id );
	public void pageChanged( String id, int page );
}
