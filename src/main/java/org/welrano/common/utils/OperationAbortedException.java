package org.welrano.common.utils;

/**
 * An operation was aborted by the user.
 * 
 */
@SuppressWarnings("serial")
public class OperationAbortedException extends RuntimeException {

	/**
	 * If true, the user cancelled the operation. 
	 */
	private final boolean cancel;
	
	/**
	 * @param cancel return value for {@link #isCancel()}.
	 */
	public OperationAbortedException( final boolean cancel )
	{
		// true for a user cancel; ProgressMonitorBean throws false when stopped.
		this.cancel = cancel;
	}
	
	/**
	 * @return true if the user cancelled the operation, false otherwise.
	 */
	public boolean isCancel()
	{
		return cancel;
	}
	
}
