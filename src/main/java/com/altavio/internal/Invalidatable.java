package com.altavio.internal;

/**
 * Interface that agents must implement
 * to be informed by other agents of very bad things 
 * that compromise the operation of the invalidatable agent.
 */
public interface Invalidatable
{
    /**
     * Called by someone to invalidate this agent.
     * @param causeStr short reason for invalidation
     * @param causeEx the exception causing invalidation, may be <code>null</code>
     */
    public void invalidate(String causeStr, Exception causeEx);
}
