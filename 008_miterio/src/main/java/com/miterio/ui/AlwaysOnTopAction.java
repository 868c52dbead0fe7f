/*
 * Privileged action that puts the owning password dialog's frame above all other windows.
 */
package com.miterio.ui;

import java.security.PrivilegedAction;

class AlwaysOnTopAction 
				implements PrivilegedAction 
{
	final CGPasswordUI owner;
	
	AlwaysOnTopAction(CGPasswordUI o)
	{
		owner = o;
	}
	
	public Object run()
	{
		owner.mainframe.setAlwaysOnTop(true);
		return null;
	}
}
