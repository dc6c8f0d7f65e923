/*
 * Records a worker's latest progress report in synchronized fields that other threads poll through
 * the getters, and lets another thread pause or stop the worker. While waitingOn is non-null, both
 * progress setters block on this object's monitor until setWaitingOn or stop calls notifyAll. Once
 * stopped, setProgress throws OperationAbortedException(false) after storing its values, whereas
 * setNoAbortProgress never throws.
 */
package org.welrano.common.utils;

/**
 * An implementation of {@link IProgressMonitor} that stores the last
 * progress in Java beans properties. This makes them accessible through
 * getters. The implementation does not perform any GUI interaction.
 * All methods are synchronized. 
 * 
 */
public class ProgressMonitorBean implements IProgressMonitor {
	
	private int currentStep, totalSteps;
	private String text;
	private Object[] textArgs;
	private boolean stoppable, cancellable, abortable;
	private double currentProgress, totalProgress;
	private String waitingOn;
	private boolean stopped;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setStep( int current, int total ) {
		currentStep = current;
		totalSteps = total;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setText( String text, Object... args ) {
		this.text = text;
		this.textArgs = args;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setAbortable( boolean stoppable, boolean cancellable ) {
		this.stoppable = stoppable;
		this.cancellable = cancellable;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setProgress( double current, double total ) throws OperationAbortedException {
		
		// The loop rechecks after every wakeup, since ThreadUtils.wait also returns on interrupt;
		// stop ends the wait even while waitingOn is still set.
		while( this.waitingOn != null && !this.stopped ) {
			ThreadUtils.wait(this);
		}

		this.currentProgress = current;
		this.totalProgress = total;
		
		// abortable records whether the last progress call could throw. The values are stored
		// before the stop check, so the getters still show the progress at which the worker was
		// aborted.
		this.abortable = true;
		if( this.stopped ) {
			throw new OperationAbortedException(false);
		}
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setNoAbortProgress( double current, double total ) {

		while( this.waitingOn != null && !this.stopped ) {
			ThreadUtils.wait(this);
		}

		this.currentProgress = current;
		this.totalProgress = total;
		
		this.abortable = false;
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void setWaitingOn( String name ) {
		this.waitingOn = name;
		// Wakes any worker blocked in a progress setter so it rechecks waitingOn; passing null
		// lets it continue.
		notifyAll();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void stop() {
		// Only this method sets stopped and reset does nothing, so after stop every later
		// setProgress call throws.
		this.stopped = true;
		notifyAll();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void reset() {
		// nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void dispose() {
		// nothing
	}

	public synchronized int getCurrentStep() {
		return currentStep;
	}

	public synchronized int getTotalSteps() {
		return totalSteps;
	}

	public synchronized String getText() {
		return text;
	}

	public synchronized Object[] getTextArgs() {
		return textArgs;
	}

	public synchronized boolean isStoppable() {
		return stoppable;
	}

	public synchronized boolean isCancellable() {
		return cancellable;
	}

	public synchronized boolean isAbortable() {
		return abortable;
	}

	public synchronized double getCurrentProgress() {
		return currentProgress;
	}

	public synchronized double getTotalProgress() {
		return totalProgress;
	}

	public synchronized String getWaitingOn() {
		return waitingOn;
	}

	public synchronized boolean isStopped() {
		return stopped;
	}

}
