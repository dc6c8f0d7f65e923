/*
 * Wraps sleep, wait and join so callers need not catch InterruptedException; an interrupt is
 * logged and the call returns early.
 */
package org.welrano.common.utils;

import ch.tachyon.tunnel.common.utils.Debug;

public class ThreadUtils
{

	public static void sleep( int millis )
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
	}
	
	public static void wait( Object obj )
	{
		try {
			// The caller must hold obj's monitor, as the synchronized setters in
			// ProgressMonitorBean do.
			obj.wait();
		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
	}
	
	public static void wait( Object obj, long timeout )
	{
		try {
			obj.wait(timeout);
		} catch (InterruptedException ex) {
			Debug.warn(ex);
		}
	}
	
	public static void join( Thread thread, long millis )
	{
		try {
			thread.join(millis);
		} catch (InterruptedException ex) {
			Debug.error(ex);
		}
	}
	
}
