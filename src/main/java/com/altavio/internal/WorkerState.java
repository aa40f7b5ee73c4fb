package com.altavio.internal;

/**
 * Represents the state of a worker thread.
 *
 * Worker is alive while STARTING or WORKING. Worker cannot be restarted once it is dying or dead.
 *
 */
public class WorkerState
{
	/**
	 * State code for newly minted workers.
	 */
	public static final int NEWBORN = 0;

	/**
	 * State code for starting workers.
	 */
	public static final int STARTING = 1;

	/**
	 * State code for live workers.
	 */
	public static final int WORKING = 2;

	/**
	 * State code for workers doomed to dying.
	 */
	public static final int DYING = 3;

	/**
	 * State code for dead workers.
	 */
	public static final int DEAD = 4;

	private Exception causeOfDeathEx;
	private String causeOfDeathStr;
	/**
	 * State moves forward only: NEWBORN, STARTING, WORKING, DYING, DEAD. setDead may jump to DEAD
	 * from any state.
	 */
	private int state = NEWBORN;
	private boolean worked = false;



	/**
	 * Creates a new instance in the NEWBORN state.
	 */
	public WorkerState()
	{
		causeOfDeathStr = null;
		causeOfDeathEx = null;
	}



	/**
	 * Returns the cause of death exception, or null if none.
	 *
	 * @throws IllegalStateException If the worker is not dead nor doomed to dying.
	 */
	public synchronized Exception getCauseOfDeathEx()
	{
		// The cause fields are set only by the first successful setDying; after setDead alone both
		// are null.
		if (! isDoomed())
			throw new IllegalStateException("Worker has not yet died.");

		return causeOfDeathEx;
	}



	/**
	 * Returns the cause of death.
	 *
	 * @throws IllegalStateException If the worker is not dead nor doomed to dying.
	 */
	public synchronized String getCauseOfDeathStr()
	{
		if (! isDoomed())
			throw new IllegalStateException("Worker has not yet died.");

		return causeOfDeathStr;
	}



	/**
	 * Returns a state code.
	 */
	public synchronized int getState()
	{
		return state;
	}



	/**
	 * Returns true if this worker is alive.
	 */
	public synchronized boolean isAlive()
	{
		// NEWBORN counts as neither alive nor doomed.
		return (state == WORKING) || (state == STARTING);
	}



	/**
	 * Returns true if this worker is doomed (either dying or dead).
	 */
	public synchronized boolean isDoomed()
	{
		return (state == DYING) || (state == DEAD);
	}



	/**
	 * Sets this worker to DEAD, whatever its current state.
	 */
	public synchronized void setDead()
	{
		// The cause fields are left as they are, so a worker sent straight to DEAD reports no
		// cause.
		state = DEAD;
	}



	/**
	 * Sets this worker to dying with unknown cause.
	 *
	 * @return True if this instance was set to DYING, or false if it was already dying or dead.
	 */
	public synchronized boolean setDying()
	{
		return setDying(null, null);
	}



	/**
	 * Sets this worker to dying.
	 *
	 * @param causeStr Cause of dying message, or null for unknown.
	 * @return True if this instance was set to DYING, or false if it was already dying or dead.
	 */
	public synchronized boolean setDying(String causeStr)
	{
		return setDying(causeStr, null);
	}



	/**
	 * Sets this worker to dying and records the cause.
	 *
	 * @param causeStr Cause of dying message, or null for unknown.
	 * @param causeEx Cause of dying exception, or null for unknown.
	 * @return True if this instance was set to DYING, or false if it was already dying or dead.
	 */
	public synchronized boolean setDying(String causeStr, Exception causeEx)
	{
		// The first call wins: later calls keep the first cause and return false. The check and
		// the update happen under one lock.
		if (isDoomed())
			return false;

		// Only the string gets a default; a null exception stays null.
		if (causeStr == null)
			causeStr = "Unknown cause.";

		causeOfDeathStr = causeStr;
		causeOfDeathEx = causeEx;
		state = DYING;
		return true;
	}



	/**
	 * Sets this worker to STARTING.
	 *
	 * @throws IllegalStateException If this worker has already been started, or if it has died.
	 */
	public synchronized void setStarting()
	{
		if (isDoomed())
			throw new IllegalStateException("Worker cannot be restarted after death.");

		// Since DYING and DEAD were excluded above, only NEWBORN gets past here.
		if ((state == STARTING) || (state == WORKING))
			throw new IllegalStateException("Worker has already been started.");

		state = STARTING;
	}



	/**
	 * Sets this worker to WORKING and records that it has worked.
	 *
	 * @throws IllegalStateException If this worker is already working, or if it has died.
	 */
	public synchronized void setWorking()
	{
		if (isDoomed())
			throw new IllegalStateException("Worker cannot be restarted after death.");

		// Allowed from NEWBORN or STARTING, so the STARTING state may be skipped.
		if (state == WORKING)
			throw new IllegalStateException("Worker is already working.");

		state = WORKING;
		// Stays true after the worker dies.
		worked = true;
	}



	/**
	 * Returns true if this worker has ever been in WORKING state.
	 */
	public synchronized boolean wasWorking()
	{
		return worked;
	}
}
