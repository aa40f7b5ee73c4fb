package com.altavio.internal;

/**
 * Represents the minimal interface needed for a Altavio REP.
 *
 */
public interface Rep
{
    /**
     * Returns the REP's name.
     */
    public String getName();

    /**
     * Returns true if the REP is active.
     */
    public boolean isAlive();

    /**
     * Shuts down the REP.
     */
    public void shutdown();

    /**
     * Starts the REP.
     */
    public void startup();
}
