package com.altavio.nexway;

import com.altavio.internal.RbxConstants;
import com.altavio.internal.RbxList_cp;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.XmlMsgBuilder;

/**
 *
 * Nexway.  Manages a list of connections to Nexus servers.
 *
 */
public class Nexway
{

/*
-------------------------------------------------------------------------------
                         DATA
-------------------------------------------------------------------------------
*/

    static Class nexwayClass;

    /**
     * This is the value returned by getNexwayVersion().
     */
    static final String NEXWAY_VER_STR = "1.1.0";

    /** Version of Nexway's XML. */
    static final String RBX_XML_VER_STR = "1.1.0";

    /**
     * -1 means not read yet. The first call to getDefaultPort() replaces it.
     */
    private static int defaultPort = -1;

    /** Anonymous objects are assigned unique integers for communication
     *  between client and server. This counter is always incremented
     *  with every call to generateHandle().*/
    static int nextHandle = 1;

    /** This is the name of this Nexway. */
    private final String clientName;
    /**
     * Locking on nexusList guards both the list and nexusListMod. Every entry is a NexusProxy,
     * because createNexusConnection() is the only path that adds one.
     */
    private final RbxList_cp nexusList = new RbxList_cp();
    /**
     * This follows the same rule as the proxy counters: it wraps through negatives but is never 0.
     */
    private int nexusListMod = 1;
    private final Pinger pinger;

//-------------------------------------------------------------------------------
//                         METHODS
//-------------------------------------------------------------------------------

    //-------------------------------------
    // Constructors and Initializers
    //-------------------------------------

    /** Creates an anonymous, unnamed Nexway.
     */
    public Nexway()
    {
        this(null);
    }

    /** Creates a Nexway with the specified name.  A null name is
     *  replaced by "AnonymousApp". */
    public Nexway(String name)
    {
        if (name == null) {
            name = "AnonymousApp";
        }
        clientName = name;
        // The pinger holds the list and the name, not this Nexway, so its running thread does not
        // keep this Nexway from being finalized.
        pinger = new Pinger(nexusList, clientName);
        pinger.startup();
    }


    //-------------------------------------
    // Internal Methods
    //-------------------------------------

    private void addNexus(NexusConnection newNexus)
    {
        synchronized (nexusList) {
            nexusList.add(newNexus);
            bumpNexusConnectionListMod();
        }
    }

    private void bumpNexusConnectionListMod()
    {
        ++nexusListMod;

        /* prevent this number from ever being 0 through natural incrementing. */
        if (nexusListMod == 0) {
            nexusListMod = 1;
        }
    }

/** Finds a class given its name.
  *
  * @param className The fully qualified name of the class.
  * @return The class.
  */
    static Class classForName(String className)
    {
        Class cls;
        try {
            // A missing class is turned into an Error, so callers need no checked exception.
            cls = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());    // XXX - If classloading is broke, we want to crash.
        }

        return cls;
    }


    /** Creates a NexusConnection connection to the Nexus server at the specified host
     *  and default port.
     *
     *  @param hostName Symbolic name, or IP address of host running Nexus server.
     */
    public NexusConnection createNexusConnection(String hostName)
    {
        return this.createNexusConnection(hostName, Nexway.getDefaultPort());
    }

    /** Creates a NexusConnection connection to the Nexus server at the specified host.
     *
     *  @param hostName Symbolic name, or IP address of host running Nexus server.
     *  @param portNum  Port on which Nexus server is listening for connections.
     */
    public NexusConnection createNexusConnection(String hostName, int portNum)
    {
        NexusConnection n = new NexusProxy(this, hostName, portNum);
        addNexus(n);
        return n;
    }

    /** Called by the garbage collector.  We disconnect from all hosts also. */
    protected void finalize()
    {
        // The pinger stops first, so it no longer pings connections that are being removed.
        this.pinger.shutdown();
        // A snapshot copy is taken, so entries can be removed while looping over it.
        NexusConnection[] nexi=this.getNexusConnections();
        for (int ii = 0; ii < nexi.length; ++ii) {
            removeNexusConnection(nexi[ii]);
        }
    }

    static synchronized int generateHandle()
    {
        // Handles start at 1, and 0 is kept to mean "not one of ours" in the get*Handle methods.
        // Reaching 0 takes 2^32 - 1 calls, after passing through negative handles.
        int h = nextHandle++;
        // -- A handle of 0 means the counter has wrapped around.
        if (h == 0) {
            RbxUtil.fatalProgramError(
                nexwayClass == null
                        ? (nexwayClass = classForName("com.altavio.nexway.Nexway"))
                        : nexwayClass,
                "Too many object handles created. Please restart the application.", null);
        }
        return h;
    }

    private synchronized static int getDefaultPort()
    {
        if (defaultPort == -1) {
            // The property com.altavio.nexus.port is read once, with 4575 as the default. Later
            // changes to the property are ignored.
            defaultPort = RbxUtil.getSystemPropertyInt("com.altavio.nexus.port", RbxConstants.DEFAULT_NEXUS_PORT);
        }
        return defaultPort;
    }

    /** Gets the name of this Nexway.
     */
    public String getName()
    {
        return clientName;
    }

    /** Returns the NexusConnection corresponding to the requested connection index.
     *  If there is no such NexusConnection, returns null. Callers should check
     *  the number of available connections via getNexusConnectionCount().
     */
    public NexusConnection getNexusConnection(int index)
    {
        synchronized (nexusList) {
            if (index < 0 || index >= nexusList.size()) {
                return null;
            }
            return (NexusConnection) nexusList.get(index);
        }
    }

    NexusConnection getNexusConnectionByHandle(int nexusHandle)
    {
        synchronized (nexusList) {
            int size = nexusList.size();
            for (int ii=0; ii<size; ++ii) {
                NexusProxy n = (NexusProxy) nexusList.get(ii);
                if (n.getHandle() == nexusHandle) {
                    return n;
                }
            }
        }
        return null;
    }

    /** Returns a count of available NexusConnection connections. Note that
     *  this number only reflects connections maintained by this Nexway object.
     */
    public int getNexusConnectionCount()
    {
        synchronized (nexusList) {
            return nexusList.size();
        }
    }

    int getNexusConnectionHandle(NexusConnection nexus)
    {
        // Returns 0 for any connection that is not a NexusProxy, which is a value generateHandle()
        // never hands out in normal use.
        return nexus instanceof NexusProxy
            ? ((NexusProxy)nexus).getHandle()
            : 0;
    }

    /** Gets the modification count for the NexusConnection connection list.  This
     *  value changes whenever a connection is added or removed, so listeners can
     *  detect when the NexusConnection connection list has changed.
     */
    public int getNexusConnectionListMod()
    {
        synchronized (nexusList) {
            return nexusListMod;
        }
    }


    /** Returns an array containing the currently available NexusConnections. Note that
     *  this array only reflects connections maintained by this Nexway object.
     */
    public NexusConnection[] getNexusConnections()
    {
        NexusConnection[] clientCopy;
        synchronized (nexusList) {
            // The caller gets a copy and can iterate without holding the list lock.
            clientCopy = new NexusConnection[nexusList.size()];
            nexusList.copyInto(clientCopy);
        }
        return clientCopy;
    }


    /**
     * Returns the version of the Nexway SDK being used.
     */
    // -- Change NEXWAY_VER_STR to modify this value.
    public static final String getNexwayVersion()
    {
        return NEXWAY_VER_STR;
    }

    Pod getPodByHandle(int podHandle)
    {
        synchronized (nexusList) {
            int size = nexusList.size();
            for (int ii=0; ii<size; ++ii) {
                // The first match wins. Handles come from one global counter, so a handle belongs
                // to at most one connection.
                Pod pod = ((NexusProxy)nexusList.get(ii)).getPodByHandle(podHandle);
                if (pod != null) {
                    return pod;
                }
            }
        }
        return null;
    }

    int getPodHandle(Pod pod)
    {
        return pod instanceof PodImage
            ? ((PodImage)pod).getHandle()
            : 0;
    }

    Usbor getUsborByHandle(int usborHandle)
    {
        synchronized (nexusList) {
            int size = nexusList.size();
            for (int ii=0; ii<size; ++ii) {
                Usbor usbor = ((NexusProxy)nexusList.get(ii)).getUsborByHandle(usborHandle);
                if (usbor != null) {
                    return usbor;
                }
            }
        }
        return null;
    }

    /**
     * Search all of the active NexusConnection connections and return the first robot
     * with the given name.
     */
    public Usbor getUsborByName(String usborName)
    {
        if (usborName == null) {
            return null;
        }
        synchronized (nexusList) {
            int nexiCnt = nexusList.size();
            for (int ii = 0; ii < nexiCnt; ii++)
            {
                NexusConnection nexus = (NexusConnection)nexusList.get(ii);
                Usbor usbor = nexus.getUsborByName(usborName);
                if (usbor != null)
                {
                    return usbor;
                }
            }
        }
        return null;
    }

    /**
     * Search all of the active NexusConnection connections and return the first Usbor
     * with the given serial number.
     */
    public Usbor getUsborBySerialNum(String serialNum)
    {
        if (serialNum == null) {
            return null;
        }
        synchronized (nexusList) {
            int nexiCnt = nexusList.size();
            for (int ii = 0; ii < nexiCnt; ii++)
            {
                NexusConnection nexus = (NexusConnection)nexusList.get(ii);
                Usbor usbor = nexus.getUsborBySerialNum(serialNum);
                if (usbor != null)
                {
                    return usbor;
                }
            }
        }
        return null;
    }

    int getUsborHandle(Usbor usbor)
    {
        return usbor instanceof UsborImage
            ? ((UsborImage)usbor).getHandle()
            : 0;
    }

    private void removeNexus(NexusConnection oldNexus)
    {
        // disconnect() takes the proxy's lock. It runs before the list lock is taken, because the
        // Pinger takes the list lock first and then each proxy's lock.
        oldNexus.disconnect();

        synchronized (nexusList) {
            nexusList.remove(oldNexus);
            bumpNexusConnectionListMod();
        }
    }

    /** Disconnects from and removes this NexusConnection connection.
     *
     *  @param nexusConn NexusConnection connection created by a call to createNexusConnection().
     */
    public void removeNexusConnection(NexusConnection nexusConn)
    {
        if (nexusConn != null) {
            removeNexus(nexusConn);
        }
    }


/**
 * Gets a name for this Nexway
 */
public String toString() {
    return getName();
}

//-------------------------------------------------------------------------------
//                         INNER CLASSES
//-------------------------------------------------------------------------------

    private static class Pinger implements Runnable
    {
        private int pingInterval = 1000;

        private final RbxList_cp nexusList;

        private final String nexwayName;

        private final XmlMsgBuilder msgBuilder = new XmlMsgBuilder();

        private final Thread_cp thread;

        private final WorkerState workState = new WorkerState();

        private Pinger(RbxList_cp nexusList, String nexwayName)
        {
            this.nexusList = nexusList;
            this.nexwayName = nexwayName;
            thread = new Thread_cp(this, "Altavio - " + toString());
        }


        /**
         * Main method for the thread
         */
        public void run()
        {
            try
            {
                while (workState.isAlive())
                {
                    // The pinger sleeps before the first ping, so nothing is pinged during the
                    // first second after startup.
                    Thread_cp.sleep(pingInterval);

                    // -- Synchronize on nexusList to ensure proper synchronization
                    // -- with Nexway.nexusList.
                    synchronized (nexusList)
                    {
                        int nexiCnt = nexusList.size();
                        for (int ii = 0; ii < nexiCnt; ii++)
                        {
                            NexusProxy nexus = (NexusProxy)nexusList.get(ii);
                            nexus.pingAll(msgBuilder);
                        }
                    }
                }
            }
            catch (InterruptedException ex)
            {
            }
        }

        /**
         * Shut down the thread
         */
        private void shutdown()
        {
            if (!workState.setDying())
            {
                return;
            }

            thread.halt();
            try
            {
                // The pinger cannot wait for itself. Calling shutdown from its own thread would
                // never return.
                if (!thread.isCurrentThread())
                {
                    thread.waitUntilHalted();
                }
            }
            catch (InterruptedException ex)
            {
                // Restores the interrupt flag, and the thread is still marked dead below.
                Thread_cp.interruptCurrent();
            }
            workState.setDead();
        }

        /**
         * Set up the thread
         */
        private void startup()
        {
            // The thread starts under the workState lock, so the starting, started and working
            // steps are not interleaved with other users of that lock.
            synchronized (workState)
            {
                workState.setStarting();
                thread.start();
                workState.setWorking();
            }
        }

        public String toString()
        {
            return "Nexway Pinger : " + nexwayName;
        }
    }

}
