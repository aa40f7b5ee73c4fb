package com.altavio.internal;

/**
 * Use with a separate object to signal/wait between threads.
 *
 */
public class Sync_cp
{
	/**
	 * Does nothing.
	 */
	public final void lock()
			throws InterruptedException
	{
	}



	/**
	 * Wakes up all threads currently waiting on this object.
	 */
	public final void notifyAllWaiting()
	{
		// The caller must hold this object's monitor (synchronized on it) or
		// IllegalMonitorStateException is thrown. The same holds for notify and wait below.
		notifyAll();
	}



	/**
	 * Wakes up one thread currently waiting on this object.
	 */
	public final void notifyWaiting()
	{
		notify();
	}



	/**
	 * Does nothing.
	 */
	public final void unlock()
	{
	}



	/**
	 * Causes the current thread to wait until another thread invokes the {@link #notifyWaiting()} or {@link #notifyAllWaiting()} method for this object.
	 * @throws InterruptedException If some other thread {@link Thread#interrupt() interrupts} the current thread.
	 */
	public final void waitOn()
			throws InterruptedException
	{
		// The wait can end spuriously, so callers should recheck their condition in a loop.
		wait();
	}



	/**
	 * Causes the current thread to wait until another thread invokes the {@link #notifyWaiting()} or {@link #notifyAllWaiting()} method for this object,
	 * or until the given timeout period has elapsed.
	 *
	 * @param timeoutMs Timeout in milliseconds. If 0, there is no timeout.
	 *
	 * @throws InterruptedException If some other thread {@link Thread#interrupt() interrupts} the current thread.
	 */
	public final void waitOn(int timeoutMs) 
			throws InterruptedException
	{
		// A negative timeout throws IllegalArgumentException.
		wait(timeoutMs);
	}
}
