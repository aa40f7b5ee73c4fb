package com.altavio.nexway;

import com.altavio.RbxUnsupportedVersionException;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxOutputStream;
import com.altavio.internal.RbxReader;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.UsborException;
import com.altavio.internal.xml.XmlMsgBuilder;

import java.net.UnknownHostException;

/*
 *===============================================================================
 *
 * NexusProxy -
 *
 *===============================================================================
 */
class NexusProxy implements NexusConnection
{
    /**
     * A retry limit of 0 means the retry thread keeps trying without end; numRetries starts at the
     * same value.
     */
    private static final int DEFAULT_RETRY_LIMIT = 0;
    /**
     * The interval is stored in milliseconds, so 5 seconds becomes 5000 ms in retryIntervalMs.
     */
    private static final int DEFAULT_RETRY_INTERVAL_SEC = 5;


/*
-------------------------------------------------------------------------------
                         DATA
-------------------------------------------------------------------------------
*/

    //-------------------------------------
    // Object Data
    //-------------------------------------

    /** This Nexway that created this Nexus. */
    private final Nexway nexway;

    /** Handle used to identify this Nexus connection. */
    private final int handle;

    /** The name of this connection; set to the host name. */
    private final String name;

    /** Symbolic name, or IP address of host running Nexus server. */
    private final String hostName;

    /** Port on which Nexus server is listening for connections. */
    private final int portNum;

    /** If connection to server successful, this is the interface to it. */
    private NexusImage img = null;

    /**
     * This proxy's own Usbor list counter, reported to callers. It moves when the image's counter
     * moves and also whenever the image is replaced or lost. It is never 0 through incrementing.
     */
    private int usborListMod = 1;
    /**
     * The last Usbor list counter read from the image. It is compared on each getUsborListMod()
     * call to tell whether to bump usborListMod.
     */
    private int prevImgULM = 1;

    /**
     * This proxy's own Cam list counter, kept under the same rules as usborListMod.
     */
    private int camListMod = 1;
    /**
     * The last Cam list counter read from the image, used the same way as prevImgULM.
     */
    private int prevImgCLM = 1;

    private boolean retryEnabled = true;
    private long retryIntervalMs = DEFAULT_RETRY_INTERVAL_SEC * 1000;
    /**
     * 0 means no limit. Otherwise the retry thread gives up after this many failed attempts.
     */
    private int numRetries = DEFAULT_RETRY_LIMIT;

    /**
     * 1 is set only after a successful connect, 2 while the retry thread is running, 3 when the
     * retry limit is reached, and 4 when the image dies or retrying is stopped with auto-reconnect
     * off.
     */
    private int connectState = ConnectState.CONNECT_NOT_REQUESTED;
    /**
     * 0 means the last connect succeeded, 1 that the image died, 2 an unknown host, 3 an I/O or
     * Usbor error, 4 an unsupported server version, and 5 an interruption.
     */
    private int lastError = ConnectError.NO_ERROR;
    private RetryThread retryThread = null;
    // True while a stopped retry attempt shuts down the image it did not publish.
    private boolean discardingImage = false;


//-------------------------------------------------------------------------------
//                         METHODS
//-------------------------------------------------------------------------------

    //-------------------------------------
    // Constructors and Initializers
    //-------------------------------------

    /** Creates a NexusProxy object that may be used to connect to the Nexus server at
     *  the specified location.  You must call connect() before making other calls. */
    NexusProxy(Nexway parentNexway, String host, int port)
    {
        nexway = parentNexway;
        hostName = host ;
        portNum = port;
        name = host;
        handle = Nexway.generateHandle();
    }


    //-------------------------------------
    // Internal Methods
    //-------------------------------------

    private void bumpCamListMod()
    {
        // Wraps from Integer.MAX_VALUE to negative values, which are allowed. Only 0 is skipped.
        ++camListMod;

        /* prevent this number from ever being 0 through natural incrementing. */
        if (camListMod == 0) {
            camListMod = 1;
        }
    }

    private void bumpUsborListMod()
    {
        ++usborListMod;

        /* prevent this number from ever being 0 through natural incrementing. */
        if (usborListMod == 0) {
            usborListMod = 1;
        }
    }

    /** Returns the Cam that has the specified handle or null if
     *  one is not found. */
    synchronized Cam getCamByHandle(int camHandle)
    {
        return img != null ? img.getCamByHandle(camHandle) : null;
    }

    /** Returns the Pod that has the specified handle or null if
     *  one is not found. */
    synchronized Pod getPodByHandle(int podHandle)
    {
        return img != null ? img.getPodByHandle(podHandle) : null;
    }

    /** The reader thread will call it's proxy's imageDied() to notify
     *  it of a server error. */
    synchronized void imageDied()
    {
        if (discardingImage) {
            return;
        }
        // Both lists are now empty, so both counters are bumped and listeners see the change.
        img = null;
        bumpUsborListMod();
        bumpCamListMod();
        lastError = ConnectError.DISCONNECTED;
        // With auto-reconnect on, a retry thread is started. Otherwise the connection settles in
        // state 4.
        if (retryEnabled)
        {
            connectAsync();
        }
        else
        {
            connectState = ConnectState.AUTO_RECONNECT_DISABLED;
        }
    }


    //-------------------------------------
    // Public Methods - NexusConnection interface
    //-------------------------------------

    /** Connects this NexusProxy to the server specified in the constructor. The
     *  reason this separate from the constructor is that this method may throw
     *  exceptions which must be explained to the user.
     *
     *  @throws UnknownHostException - The host could not be resolved.
     *  @throws RbxIOException - A socket I/O error occured.
     *  @throws InterruptedException - The current thread was interrupted.
     *  @throws IllegalStateException - This connection is currently connecting or retrying to connect.
     *  @throws RbxUnsupportedVersionException - The server version is not supported.
     */
    public synchronized void connect()
        throws UnknownHostException, RbxIOException, InterruptedException, IllegalStateException,
               RbxUnsupportedVersionException
    {
        // Connecting twice is a no-op, but it is refused while the retry thread is working on the
        // same connection.
        if (isConnected()) {
            return;
        }
        if (isConnecting()) {
            throw new IllegalStateException("Already connecting.");
        }

        try {
            tryConnect();
        }
        catch (UsborException ex) {
            // lastError was already set to 3 by tryConnect(). The exception is rewrapped only so
            // callers see a declared type.
            throw new RbxIOException(ex.getMessage());
        }
    }

    public synchronized void connectAsync()
    {
        if (isConnected() || isConnecting())
        {
            return;
        }
        // The retry loop stops as soon as auto-reconnect is off, so it must be on before the
        // thread starts.
        if (!retryEnabled)
        {
            setAutoReconnectEnabled(true);
        }
        lastError = ConnectError.NO_ERROR;
        // The state is set before the thread starts, so a second call returns early instead of
        // starting another thread.
        connectState = ConnectState.CONNECTING;
        retryThread = new RetryThread();
        retryThread.start();
    }

    public synchronized void disconnect()
    {
        // This is turned off first, so that if the image dies it lands in state 4 instead of
        // starting a retry thread.
        setAutoReconnectEnabled(false);
        if (isConnected()) {
            img.shutdown();
            img = null;
        }
    }

    /** Called by the garbage collector.  We disconnect from the Nexus
        server. */
    protected void finalize()
    {
        disconnect();
    }

    public synchronized int getAutoReconnectIntervalSec()
    {
        // This is exact, because the interval can only be set in whole seconds.
        return (int)(retryIntervalMs / 1000);
    }

    public synchronized int getAutoReconnectLimit()
    {
        return numRetries;
    }

    public synchronized Cam getCamByIndex(int index)
    {
        return img != null ? img.getCamByIndex(index) : null;
    }

    public synchronized Cam getCamByName(String camName)
    {
        if (img == null) {
            return null;
        }
        return img.getCamByName(camName);
    }

    public synchronized int getCamCount()
    {
        if (img == null) {
            return 0;
        }
        return img.getCamCount();
    }

    public synchronized int getCamListMod()
    {
        if (img != null)
        {
            // A change in the image's counter is folded into this proxy's counter, so the value
            // seen by callers survives image replacement.
            int imgMod = img.getCamListMod();
            if (imgMod != prevImgCLM)
            {
                bumpCamListMod();
                prevImgCLM = imgMod;
            }
        }

        return camListMod;
    }

    public synchronized Cam[] getCams()
    {
        if (img == null)
        {
            return new Cam[0];
        }
        return img.getCams();
    }

    public synchronized int getConnectionState()
    {
        return connectState;
    }

    int getHandle()
    {
        return handle;
    }

    public synchronized int getLastConnectionError()
    {
        return lastError;
    }

    /** Gets name of this Nexus connection, which is the host name it
     *  was created with.
     *
     *  @return The name of this Nexus connection.
     */
    public String getName()
    {
        return name;
    }

    public synchronized String getNexusVersion()
    {
        if (img == null) {
            return "";
        }
        return img.getNexusVersion();
    }

    /**
     * Gets the Nexway that created this NexusConnection
     * @return The Nexway
     */
    public Nexway getNexway()
    {
        return nexway;
    }

    public String getRepLocation()
    {
        return hostName;
    }

    public synchronized String getRepName()
    {
        if (img == null) {
            return "";
        }
        return img.getRepName();
    }

    public synchronized int getRepResponseTimeMs()
    {
        if (img == null) {
            return 0;
        }
        return img.getAvgResponseTimeMs();
    }

    synchronized Usbor getUsborByHandle(int usborHandle)
    {
        return img != null ? img.getUsborByHandle(usborHandle) : null;
    }

    public synchronized Usbor getUsborByIndex(int index)
    {
        return img != null ? img.getUsborByIndex(index) : null;
    }

    public synchronized Usbor getUsborByName(String usborName)
    {
        if (img == null)
        {
            return null;
        }
        return img.getUsborByName(usborName);
    }

    public synchronized Usbor getUsborBySerialNum(String serialNum)
    {
        if (img == null)
        {
            return null;
        }
        return img.getUsborBySerialNum(serialNum);
    }

    public synchronized int getUsborCount()
    {
        if (img == null) {
            return 0;
        }
        return img.getUsborCount();
    }

    public synchronized int getUsborListMod()
    {
        if (img != null)
        {
            int imgMod = img.getUsborListMod();
            if (imgMod != prevImgULM)
            {
                bumpUsborListMod();
                prevImgULM = imgMod;
            }
        }

        return usborListMod;
    }

    public synchronized Usbor[] getUsbors()
    {
        if (img == null)
        {
            return new Usbor[0];
        }
        return img.getUsbors();
    }

    public synchronized boolean isAutoReconnectEnabled()
    {
        return retryEnabled;
    }

    public synchronized boolean isConnected()
    {
        // All three must hold. State 1 alone stays set after the image's reader has stopped.
        return connectState == ConnectState.CONNECTED && img != null && img.isAlive();
    }

    public synchronized boolean isConnecting()
    {
        return connectState == ConnectState.CONNECTING;
    }

    public synchronized void ping(XmlMsgBuilder msgBuilder)
    {
        if (img != null) {
            img.ping(msgBuilder);
        }
    }

    public synchronized void pingAll(XmlMsgBuilder msgBuilder)
    {
        if (img != null) {
            img.pingAll(msgBuilder);
        }
    }

    public synchronized void setAutoReconnectEnabled(boolean enabled)
    {
        retryEnabled = enabled;
        // Turning auto-reconnect off while retrying stops the thread at once and leaves state 4.
        if (!enabled && isConnecting())
        {
            retryThread.halt();
            retryThread = null;
            connectState = ConnectState.AUTO_RECONNECT_DISABLED;
        }
    }

    public synchronized void setAutoReconnectIntervalSec(int intervalSec)
    {
        if (intervalSec <= 0)
        {
            // Zero or negative would make the retry loop sleep for no time between attempts.
            throw new IllegalArgumentException("Auto-Reconnect interval must be positive: " + intervalSec);
        }
        // For example, 10 seconds gives 10000 ms.
        retryIntervalMs = intervalSec * 1000;
    }

    public synchronized void setAutoReconnectLimit(int newLimit)
    {
        // 0 is accepted and means unlimited retries.
        if (newLimit < 0)
        {
            throw new IllegalArgumentException("Auto-Reconnect limit must be non-negative: " + newLimit);
        }
        numRetries = newLimit;
    }

    private synchronized void setLastError(int error)
    {
        lastError = error;
    }

    /** Gets string rep.
     *
     *  @return A string description of this connection.
     */
    public String toString() {
        return name;
    }

    private void tryConnect()
        throws UnknownHostException, RbxIOException, UsborException,
               InterruptedException, RbxUnsupportedVersionException
    {
        try {
            // The socket connect and image startup run without this object's lock when called from
            // the retry thread. Only publishing the result is synchronized, so img and
            // connectState change together.
            NexusStreamSource nss = new SocketStreamSource(hostName, portNum);
            Object[] streams = nss.newStreamPair();

            // The stream pair is read as a reader at index 0 and an output stream at index 1.
            NexusImage n = new NexusImage(this, nss, (RbxReader)streams[0], (RbxOutputStream)streams[1]);
            n.startup();
            synchronized (this) {
                // A retry attempt that was stopped or replaced meanwhile does not publish its image.
                if (Thread.currentThread() instanceof RetryThread && Thread.currentThread() != retryThread) {
                    discardingImage = true;
                    n.shutdown();
                    discardingImage = false;
                    return;
                }
                // The image's current counters are recorded so the next get*ListMod() does not
                // bump again. The explicit bump marks the swap to a new image.
                prevImgULM = n.getUsborListMod();
                bumpUsborListMod();
                prevImgCLM = n.getCamListMod();
                bumpCamListMod();
                img = n;
                connectState = ConnectState.CONNECTED;
                setLastError(ConnectError.NO_ERROR);
            }
        }
        catch (InterruptedException ex)
        {
            // Each failure records its code and then rethrows, so connect() callers and
            // getLastConnectionError() agree.
            setLastError(ConnectError.INTERRUPTED);
            throw ex;
        }
        catch (UnknownHostException ex)
        {
            setLastError(ConnectError.HOST_NOT_FOUND);
            throw ex;
        }
        catch (RbxIOException ex)
        {
            setLastError(ConnectError.IO_ERROR);
            throw ex;
        }
        catch (UsborException ex)
        {
            setLastError(ConnectError.IO_ERROR);
            throw ex;
        }
        catch (RbxUnsupportedVersionException ex)
        {
            setLastError(ConnectError.UNSUPPORTED_VERSION);
            throw ex;
        }
    }

//-------------------------------------------------------------------------------
//                         INTERNAL INNER CLASSES
//-------------------------------------------------------------------------------

    private class RetryThread extends Thread_cp
    {
        public void run() {
            try
            {
                // Counts failed attempts only when a limit is set. For example, with a limit of 3
                // the loop stops right after the third failure without sleeping.
                int retries = 0;
                while (!shouldHalt())
                {
                    if (!isAutoReconnectEnabled())
                    {
                        break;
                    }

                    try // -- Keep trying until image is set.
                    {
                        tryConnect();
                    }
                    catch (UnknownHostException ex) {} catch (RbxIOException ex) {}
                    catch (UsborException ex) {} catch (RbxUnsupportedVersionException ex) {}

                    if (isConnected())
                    {
                        break;
                    }
                    else
                    {
                        synchronized (NexusProxy.this)
                        {
                            if (numRetries != 0)
                            {
                                ++retries;
                                if (retries >= numRetries)
                                {
                                    // State 3 marks that the limit was reached. The last error is
                                    // still the one from the final attempt.
                                    connectState = ConnectState.RETRY_LIMIT_REACHED;
                                    break;
                                }
                            }
                        }
                    }
                    // An interrupt during the sleep or the connect ends the thread quietly.
                    Thread_cp.sleep(retryIntervalMs);
                }
            }
            catch (InterruptedException ex) {}
        }
    }

}
