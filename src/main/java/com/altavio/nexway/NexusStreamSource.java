/*
 * Describes a source of Nexus connection streams, with a location and a type string.
 */
package com.altavio.nexway;

import com.altavio.internal.RbxIOException;

interface NexusStreamSource
{
    public String getLocation();

    public String getType();

    /**
     * NexusProxy casts element 0 of the returned array to RbxReader and element 1 to
     * RbxOutputStream.
     */
    public Object[] newStreamPair()
        throws RbxIOException;

    public Object[] newStreamPair(boolean getReader)
        throws RbxIOException;
}
