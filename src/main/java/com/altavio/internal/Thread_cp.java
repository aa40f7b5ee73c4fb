package com.altavio.internal;

/**
 * This class simply adds a halted flag to Thread.
 *
 */
public class Thread_cp extends Thread
{
	/**
	 * Volatile so that a halt request from another thread is seen by this thread without locking.
	 */
	private volatile boolean halted = false;



	/**
	 * Creates a new instance.
	 */
	public Thread_cp(Runnable target, String name)
	{
		super(target, name);
	}



	/**
	 * Creates a new instance.
	 */
	public Thread_cp(Runnable target)
	{
		super(target);
	}



	/**
	 * Creates a new instance.
	 */
	public Thread_cp(String name)
	{
		super(name);
	}



	/**
	 * Creates a new instance.
	 */
	public Thread_cp()
	{
		super();
	}



	/**
	 * Requests this thread to halt.
	 */
	public void halt()
	{
		// The flag is set before the interrupt so that a thread woken by the interrupt already
		// sees shouldHalt() as true.
		halted = true;
		interrupt();
	}



	/**
	 * Interrupts the current thread.
	 */
	public static void interruptCurrent()
	{
		// Acts on the calling thread, not on this instance.
		Thread.currentThread().interrupt();
	}



	/**
	 * Returns true if this is the current thread.
	 */
	public boolean isCurrentThread()
	{
		return (this == Thread.currentThread());
	}



	/**
	 * Returns true if thread should halt.
	 */
	public boolean shouldHalt()
	{
		return halted;
	}



	/**
	 * If the current thread has been interrupted, then an InterruptedException will be thrown.
	 * This call also 'clears' the interrupt flag of the current thread.
	 */
	public static void throwIfInterrupted()
			throws InterruptedException
	{
		// Thread.interrupted() both reads and clears the flag.
		if (Thread.interrupted())
			throw new InterruptedException();
	}



	/**
	 * Waits until this thread halted.
	 * Throws InterruptedException after the wait if the current thread was interrupted before or during it.
	 */
	public void waitUntilHalted(int timeoutMs)
			throws InterruptedException
	{
		// Joining itself would block forever.
		if (isCurrentThread())
			throw new Error("Cannot wait for self to halt.");

		// Any pending interrupt is cleared first so join is not cut short at once; it is reported
		// after the wait instead.
		boolean reinterrupt = Thread.interrupted();
		try
		{
			// A timeout of 0 waits without limit. On timeout this returns normally even if the
			// thread is still alive.
			join(timeoutMs);
		}
		catch (InterruptedException ex)
		{
			reinterrupt = true;
		}

		if (reinterrupt)
			throw new InterruptedException();
	}



	/**
	 * Waits until this thread halted.
	 * Throws InterruptedException after the wait if the current thread was interrupted before or during it.
	 */
	public void waitUntilHalted()
			throws InterruptedException
	{
		waitUntilHalted(0);
	}
}
