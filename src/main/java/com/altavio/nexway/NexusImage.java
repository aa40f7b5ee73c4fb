/*
 * Mirrors one Rep connection on the client side. Outgoing tasks are wrapped in numbered msg
 * envelopes and handed to a crier for writing. A parser thread reads incoming msg envelopes,
 * completes pending chats by id, answers pings, records pong round-trip times and reconciles the
 * usbor, cam and rep lists from heartbeats. startup must run first: it starts the crier and
 * parser, then sends open, identify and refresh, each waiting for success. The device lists are
 * guarded by their own monitors and the version and name strings by semiFinalLock. Every teardown
 * path goes through imgWorkState, and shutdownInternal runs only when setDying reports a fresh
 * transition to dying.
 */
package com.altavio.nexway;

import com.altavio.RbxUnsupportedVersionException;
import com.altavio.internal.CamException;
import com.altavio.internal.DefaultCrier;
import com.altavio.internal.Invalidatable;
import com.altavio.internal.Log;
import com.altavio.internal.MovingAvg;
import com.altavio.internal.ParseError;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxList_cp;
import com.altavio.internal.RbxOutputStream;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxReader;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.Token;
import com.altavio.internal.UsborException;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.AbstractXmlParser;
import com.altavio.internal.xml.XmlChat;
import com.altavio.internal.xml.XmlChatManager;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

import java.io.InputStream;

/** NexusImage is an image of a Nexus Rep. It provides the Usbor,
 *   and Cam connections to
 *   the Nexway's SDK client, and tracks the Nexus's Usbor and Cam
 *   devices. It also provides an object-model wrapper for communicating
 *   with the Rep, which is the role of the inner Parser class.
 * NexusImage also pings the Nexus and tracks the average response time
 *   of the connection.
**/
class NexusImage
{
//-----------[ Members ]--------------------------------------------------------
    private final MovingAvg avgPingTime = new MovingAvg(16);
    /**
     * Pending chats keyed by message id: sendTask starts them, parseOk and parseError remove and
     * complete them, and shutdownInternal aborts whatever is still waiting.
     */
    private final XmlChatManager chatMgr = new XmlChatManager();
    /**
     * Writes outgoing messages to the output stream; it is built with an Invalidatable that
     * forwards to this image's invalidate.
     */
    private final DefaultCrier crier;
    private final String name;
    /**
     * Written by the parser thread in parseIdentifyNexus under semiFinalLock; it stays null until
     * an identifyNexus reply has been parsed.
     */
    private String nexusVer;
    /**
     * Envelope builder shared by every sender; sendTask also uses it as a lock, so id assignment,
     * envelope building and crying happen as one step per message.
     */
    private final XmlMsgBuilder msgBuilder = new XmlMsgBuilder();
    /**
     * Next outgoing message id, kept in the range 1 to 255 by the wrap check in sendTask.
     */
    private int nextMsgId = 1;
    private final NexusImageParser parser;
    private final NexusProxy proxy;
    /**
     * Set from the openAck reply in parseOpenAck.
     */
    private String repName;
    /**
     * Set from the identifyNexus reply; identifyNexus accepts only the exact value "1.1.0".
     */
    private String rbxXmlVer;
    /**
     * Supplies this connection's location and the new stream pairs that each usbor and cam image
     * is started on.
     */
    private final NexusStreamSource nxSrc;
    /**
     * Lifecycle of the whole image; setDying decides which caller performs the teardown.
     */
    private final WorkerState imgWorkState = new WorkerState();

    // This is not the class's lock.  It must be used ONLY to synchronize
    // access to the semi-final members nexusVer, rbxXmlVer and repName,
    // which might be accessed by various threads.
    private Object semiFinalLock = new Object();

    /// repList holds the Rep names; usborList and camList hold the imaged
    /// objects created by this Nexus Rep connection.
    /// These lists are synchronized, however, there is no way to guarantee
    /// the objects in them are still valid later.  On invalidation the
    /// usbor and cam lists are emptied and each of their objects is
    /// invalidated.  If any other code traverses the list, objects in it
    /// have to be prepared for spurious exceptions.
    private final RbxList_cp repList = new RbxList_cp();
    /**
     * Change counters for the lists, bumped on every add, remove or reload. The bump skips 0 on
     * wrap-around and they start at 1, so a reader holding an old value can compare it to detect a
     * change.
     */
    private int repListMod = 1;
    private final RbxList_cp usborList = new RbxList_cp();
    private int usborListMod = 1;
    private final RbxList_cp camList = new RbxList_cp();
    private int camListMod = 1;

//-----------[ Constructor ]----------------------------------------------------
    NexusImage(
        NexusProxy parentProxy,
        NexusStreamSource nss,
        RbxReader reader,
        RbxOutputStream outStream)
    {
        // Only wiring happens here; no thread runs and nothing is sent until startup is called.
        proxy = parentProxy;
        nxSrc = nss;
        name = nss.getLocation();
        // The parser's thread is created here but started only by startup.
        parser = new NexusImageParser(reader);

        // Adapter that lets the crier report a failure into this image's central invalidate and
        // name itself in logs by this image's name.
        Invalidatable iv = new Invalidatable() {
            public void invalidate(String causeStr, Exception causeEx) {
                NexusImage.this.invalidate(causeStr, causeEx);
            }
            public String toString() {
                return NexusImage.this.toString();
            }
        };

        // The crier writes to outStream, and its thread name carries the stream source location.
        crier = new DefaultCrier(iv, outStream,
            "Altavio  - NexusImage Crier : " + nss.getLocation());
    }

//-----------[ Methods ]--------------------------------------------------------
    private void addCam(CamImage newCam)
    {
        // Called from validateCamList while camList is already held; Java monitors are reentrant,
        // so the nested synchronized block does not block.
        Log.get().trace(this, "addCam", newCam.getName());
        synchronized(camList) {
            camList.add(newCam);
            bumpCamListMod();
        }
    }

    /**
     * Called from validateUsborList while usborList is already held; the nested lock is reentrant.
     */
    private void addUsbor(UsborImage newUsbor)
    {
        Log.get().trace(this, "addUsbor", newUsbor.getName());
        synchronized(usborList) {
            usborList.add(newUsbor);
            bumpUsborListMod();
        }
    }

    /**
     * Caller must hold camList. After overflow the counter runs negative and climbs back toward
     * zero; 0 is replaced by 1, so 0 is never stored.
     */
    private void bumpCamListMod()
    {
        ++camListMod;
        if (camListMod == 0)
            camListMod = 1;
    }

    /**
     * Caller must hold usborList; wraps like bumpCamListMod, never leaving 0 in the counter.
     */
    private void bumpUsborListMod()
    {
        ++usborListMod;
        if (usborListMod == 0)
            usborListMod = 1;
    }

    /**
     * Hands a built message to the crier; sendTask calls this while holding msgBuilder.
     */
    void cry(XmlMsgBuilder xmb)
    {
        crier.cry(xmb);
    }

    /**
     * Delegates to shutdown, which returns at once if the image is already dying or dead.
     */
    public void finalize()
    {
        shutdown();
    }

    /**
     * Truncates the moving average of pong round trips to an int, in the units of
     * RbxUtil.getTimestamp.
     */
    int getAvgResponseTimeMs()
    {
        return (int)(avgPingTime.getAverage());
    }

    /**
     * Linear scan under the camList lock; returns the first cam whose handle matches, or null.
     */
    Cam getCamByHandle(int camHandle)
    {
        synchronized(camList) {
            int size = camList.size();
            for(int ii = 0; ii < size; ii++) {
                CamImage c = (CamImage)(camList.get(ii));
                if (c.getHandle() == camHandle)
                    return c;
            }
            return null;
        }
    }

    /**
     * An index outside 0 to size-1 returns null instead of throwing.
     */
    Cam getCamByIndex(int index)
    {
        synchronized(camList) {
            if (index < 0 || index >= camList.size())
                return null;
            return (Cam)(camList.get(index));
        }
    }

    /**
     * Returns the first cam whose name equals camName, or null; validateCamList uses it to detect
     * which reported cams are missing.
     */
    Cam getCamByName(String camName)
    {
        synchronized(camList) {
            int siz = camList.size();
            for(int ii = 0; ii < siz; ii++) {
                CamImage cam = (CamImage)(camList.get(ii));
                if (cam.getName().equals(camName))
                    return cam;
            }
            return null;
        }
    }

    int getCamCount()
    {
        synchronized(camList) {
            return camList.size();
        }
    }

    /**
     * Read under camList so it is consistent with the bumps made under the same lock.
     */
    int getCamListMod()
    {
        synchronized(camList) {
            return camListMod;
        }
    }

    /**
     * Snapshot taken under the lock: later adds and removes do not show in the returned array,
     * though its cams can still be invalidated afterward.
     */
    Cam[] getCams()
    {
        synchronized(camList) {
            int numCam = camList.size();
            Cam[] clientCopy = new Cam[numCam];
            camList.copyInto(clientCopy);
            return clientCopy;
        }
    }

    /**
     * Null until the identifyNexus reply has been parsed.
     */
    String getNexusVersion()
    {
        synchronized(semiFinalLock) {
            return nexusVer;
        }
    }

    String getNexusXmlVersion()
    {
        synchronized(semiFinalLock) {
            return rbxXmlVer;
        }
    }

    Nexway getNexway()
    {
        return proxy.getNexway();
    }

    /**
     * Asks each usbor in list order to resolve the handle and returns the first non-null pod, or
     * null.
     */
    Pod getPodByHandle(int podHandle)
    {
        synchronized(usborList) {
            int size = usborList.size();
            for(int ii = 0; ii < size; ii++) {
                Pod p = ((UsborImage)(usborList.get(ii))).
                    getPodByHandle(podHandle);
                if (p != null)
                    return p;
            }
            return null;
        }
    }

    String getRepName()
    {
        synchronized(semiFinalLock) {
            return repName;
        }
    }

    /**
     * Linear scan returning the first usbor with the matching handle, or null.
     */
    Usbor getUsborByHandle(int usborHandle)
    {
        synchronized(usborList) {
            int size = usborList.size();
            for(int ii = 0; ii < size; ii++) {
                UsborImage u = (UsborImage)(usborList.get(ii));
                if (u.getHandle() == usborHandle)
                    return u;
            }
            return null;
        }
    }

    /**
     * An index outside 0 to size-1 returns null.
     */
    Usbor getUsborByIndex(int index)
    {
        synchronized(usborList) {
            if (index < 0 || index >= usborList.size())
                return null;
            return (Usbor)(usborList.get(index));
        }
    }

    /**
     * Returns the first usbor whose name equals usborName, or null; validateUsborList uses it to
     * find usbors that are not yet imaged.
     */
    Usbor getUsborByName(String usborName)
    {
        synchronized(usborList) {
            int siz = usborList.size();
            for(int ii = 0; ii < siz; ii++) {
                UsborImage usbor = (UsborImage)(usborList.get(ii));
                if (usbor.getName().equals(usborName))
                    return usbor;
            }
            return null;
        }
    }

    /**
     * Same scan as getUsborByName but keyed on the serial number.
     */
    Usbor getUsborBySerialNum(String usborSerialNum)
    {
        synchronized(usborList) {
            int siz = usborList.size();
            for(int ii = 0; ii < siz; ii++) {
                UsborImage usbor = (UsborImage)(usborList.get(ii));
                if (usbor.getSerialNumber().equals(usborSerialNum))
                    return usbor;
            }
            return null;
        }
    }

    int getUsborCount()
    {
        synchronized(usborList) {
            return usborList.size();
        }
    }

    int getUsborListMod()
    {
        synchronized(usborList) {
            return usborListMod;
        }
    }

    /**
     * Snapshot copy under the lock, like getCams.
     */
    Usbor[] getUsbors()
    {
        synchronized(usborList) {
            int numUsbor = usborList.size();
            Usbor[] clientCopy = new Usbor[numUsbor];
            usborList.copyInto(clientCopy);
            return clientCopy;
        }
    }

    /**
     * Built once and shared by all instances; sendTask appends it into its own envelope.
     */
    private static final XmlMsgBuilder identifyTask =
        new XmlMsgBuilder().emptyElem(XmlLits.TAG_identifyNexus).getTrimmedCopy();

    /// Sends an identifyNexus request to the Rep and checks that the
    /// reported XML version is supported.
    private void identifyNexus() throws UsborException, InterruptedException,
                                        RbxUnsupportedVersionException
    {
        // Waits for the Rep to accept identifyNexus, then reads the version that the parser thread
        // stored from the reply.
        sendTaskDemandSuccess(identifyTask);
        String ver = getNexusXmlVersion();
        // Only an exact "1.1.0" is accepted; any other version tears the connection down before
        // the exception reaches startup's caller.
        if (!ver.equals("1.1.0")) {
            String s = "Nexus version is unsupported: " + getNexusVersion();
            invalidate(s, null);
            throw new RbxUnsupportedVersionException(s);
        }
    }

    /// Sends the Open message, which primes the connection with the Rep.
    private void initialOpenMsg() throws UsborException, InterruptedException
    {
        // The open task carries this Nexway's name as myName; the Rep's openAck reply is parsed
        // into repName.
        XmlMsgBuilder openTask = new XmlMsgBuilder()
            .openElem(XmlLits.TAG_open)
                .beginOpenElem(XmlLits.TAG_nexus)
                    .attrStr(XmlLits.ATTR_myName, proxy.getNexway().getName())
                .endEmptyElem()
            .closeElem(XmlLits.TAG_open)
        ;
        sendTaskDemandSuccess(openTask);
    }

    /** This is the centralized invalidation function.  It returns a Usbor
     *  exception describing the cause of death.
     *  All invalidation of this Nexus image must pass through this function.
    **/
    UsborException invalidate(String causeStr, Exception causeEx)
    {
        // setDying returns false when the image is already dying or dead; in that case nothing is
        // torn down again and only the exception is built.
        boolean alreadyDead = ! imgWorkState.setDying(causeStr, causeEx);
        if (! alreadyDead)
            shutdownInternal();
        // Returned rather than thrown, so callers write throw invalidate(...). The message uses
        // the cause held in imgWorkState, not causeStr directly.
        return new UsborException(
            "Nexus connection has been shut down due to the following reason: \n" +
            imgWorkState.getCauseOfDeathStr() + "\n",
            imgWorkState.getCauseOfDeathEx());
    }

    boolean isAlive()
    {
        return imgWorkState.isAlive();
    }

    /**
     * Fire-and-forget ping stamped with the current timestamp; the Rep echoes the time in a pong,
     * and parsePong turns it into a round-trip sample.
     */
    void ping(XmlMsgBuilder msgBuilder)
    {
        // TODO checkvalid
        sendTaskNoWait(msgBuilder.clear()
            .beginOpenElem(XmlLits.TAG_ping)
                .attrLong(XmlLits.ATTR_time, RbxUtil.getTimestamp())
            .endEmptyElem());
    }

    /**
     * Pings the Rep itself, then each usbor and each cam image with the same builder, holding each
     * list's lock only for its own loop.
     */
    void pingAll(XmlMsgBuilder msgBuilder)
    {
        ping(msgBuilder);

        synchronized(usborList) {
            int siz = usborList.size();
            for(int ii = 0; ii < siz; ii++) {
                UsborImage usbor = (UsborImage)(usborList.get(ii));
                usbor.ping(msgBuilder);
            }
        }

        synchronized(camList) {
            int siz = camList.size();
            for(int ii = 0; ii < siz; ii++) {
                CamImage cam = (CamImage)(camList.get(ii));
                cam.ping(msgBuilder);
            }
        }
    }

    private static final XmlMsgBuilder refreshTask =
        new XmlMsgBuilder().emptyElem(XmlLits.TAG_refreshNexus).getTrimmedCopy();

    /**
     * Blocks until the Rep confirms refreshNexus, or throws after invalidating the image.
     */
    private void refreshAndWait() throws UsborException, InterruptedException
    {
        sendTaskDemandSuccess(refreshTask);
    }

    /**
     * Also reached from validateCamList under the already-held camList lock.
     */
    private void removeCam(CamImage oldCam)
    {
        Log.get().trace(this, "removeCam", oldCam.getName());
        synchronized(camList) {
            camList.remove(oldCam);
            bumpCamListMod();
        }
    }

    /**
     * Also reached from validateUsborList under the already-held usborList lock.
     */
    private void removeUsbor(UsborImage oldUsbor)
    {
        Log.get().trace(this, "removeUsbor", oldUsbor.getName());
        synchronized(usborList) {
            usborList.remove(oldUsbor);
            bumpUsborListMod();
        }
    }

    /// The workhorse chat sending command, used when taking care of the
    /// chat tracking portion of things is desirable.
    XmlChat sendTask(XmlMsgBuilder task, boolean trackChat)
    {
        // Stays null when trackChat is false, so sendTaskNoWait callers get no chat.
        XmlChat chat = null;
        synchronized(msgBuilder) {
            // For example, after id 255 is used nextMsgId is 256, so the next message gets id 1
            // again; the check for values below 1 also resets the counter to 1.
            if (nextMsgId > 255 || nextMsgId < 1) // Wrap message IDs.
                nextMsgId = 1;
            int msgId = nextMsgId++;
            // The task is wrapped in a msg envelope carrying its id; replies come back inside a
            // msg with the same id, which the parser uses to find the chat.
            String fullMsg = msgBuilder.openMsg(msgId).append(task).closeMsg().toString();
            // The chat is registered before the message is cried, so a fast reply cannot arrive
            // before its pending chat exists and be dropped as unknown.
            if (trackChat)
                chat = chatMgr.startChat(msgId, fullMsg);

            // Crying inside the lock stops another thread from reusing msgBuilder before crier.cry
            // returns, and keeps messages going out in id order.
            cry(msgBuilder);
        }

        return chat;
    }

    /** Sends a task to the Rep and waits up to 60 seconds for it to
     *  complete; invalidates this image if no reply arrives in time.
    **/
    XmlChat sendTaskDemandCompletion(XmlMsgBuilder task)
                            throws UsborException, InterruptedException
    {
        // Tracking is on, so chat is non-null here.
        XmlChat chat = sendTask(task, true);
        // Waits up to 60000 ms. On timeout the chat is aborted and the whole image is invalidated,
        // not just this request.
        if (!chat.waitForComplete(60000)) {
            String errMsg =
                "Nexus Rep failed to reply within a reasonable amount of time. " +
                "Command was: " + chat.getMsg();

            chatMgr.abortChat(chat);

            throw invalidate(errMsg, null);
        }
        return chat;
    }


    /** Sends a task to the Rep, waits for completion and causes a Usbor
     *  exception if it fails.
    **/
    void sendTaskDemandSuccess(XmlMsgBuilder task)
                            throws UsborException, InterruptedException
    {
        // Timeouts have already thrown inside sendTaskDemandCompletion; this step adds the check
        // that the Rep answered ok rather than error.
        XmlChat chat = sendTaskDemandCompletion(task);
        if (!chat.wasSuccessful()) {
            throw invalidate(
                "Nexus Rep command failed unexpectedly. Command was: " + chat.getMsg(),
                null);
        }
        // Recycled only on success; on the failure path invalidate has already thrown.
        chat.recycle();
    }


    // Asynchronous command with no confirmation from the Nexus Rep
    void sendTaskNoWait(XmlMsgBuilder task)
    {
        // No chat is registered, so any ok or error reply for this id finds no pending chat and is
        // ignored.
        sendTask(task, false);
    }


    /** Immediate shutdown, doesn't guarantee sign off or even presence of healthy I/O streams.
    **/
    void shutdown()
    {
        // A false result means another path is already tearing down, or has finished, so a second
        // shutdown does nothing.
        if (!imgWorkState.setDying("External shut down."))
            return;

        shutdownInternal();
    }

    private void shutdownInternal()
    {
        // Runs exactly once per image, on whichever thread won setDying, which can be the parser
        // thread itself.
        String reasonStr = imgWorkState.getCauseOfDeathStr();
        Exception reasonEx = imgWorkState.getCauseOfDeathEx();
        // An absent cause exception is logged as an empty string.
        String reasonExStr = reasonEx != null ? reasonEx.getMessage() : "";

        Log.get().log(2, this, "",
            "Nexus connection is shutting down due to the following reason: \n" +
            reasonStr + "\n" +
            reasonExStr);

        // Stop the crier.
        crier.shutdown(reasonStr, reasonEx);

        // The parser reads directly from the input stream.
        // So via whatever means, this must be killed and closed.
        parser.shutdown();

        // Any chats being waited upon are useless and won't get a reply.
        chatMgr.abortAll();

        // Each usbor is removed before it is invalidated, so the list ends empty and lookups no
        // longer return dying images.
        synchronized(usborList) {
            while(! usborList.isEmpty()) {
                UsborImage usbor = (UsborImage)(usborList.remove(0));
                usbor.invalidate(reasonStr, reasonEx);
            }
        }

        // Cams are drained and invalidated the same way as usbors.
        synchronized(camList) {
            while(! camList.isEmpty()) {
                CamImage cam = (CamImage)(camList.remove(0));
                cam.invalidate(reasonStr, reasonEx);
            }
        }

        synchronized(repList) {
            repList.clear(); // Fine, it's all Strings.
        }

        // The parent proxy is told only after every child image has been invalidated.
        proxy.imageDied();

        // Marked dead last, after all resources are released.
        imgWorkState.setDead();
    }

    void startup() throws UsborException, InterruptedException, RbxUnsupportedVersionException
    {
        // Holding imgWorkState keeps the Starting to Working transition together with starting the
        // crier and the parser thread.
        synchronized(imgWorkState) {
            imgWorkState.setStarting();
            crier.startup();
            parser.startup();
            imgWorkState.setWorking();
        }

        // Order matters: each step waits for the Rep's success reply, which the running parser
        // must deliver. open supplies repName, identify checks the version, and refresh waits for
        // the Rep to confirm refreshNexus.
        initialOpenMsg();
        identifyNexus();
        refreshAndWait();
        // The ping average starts empty once startup has completed.
        avgPingTime.clear();
    }

    /**
     * The name is the stream source location, taken in the constructor.
     */
    public String toString()
    { return name; }

    /**
     * Called on the parser thread from parseCamList. camList stays locked while new cams start up,
     * so cam lookups from other threads wait until reconciliation ends.
     */
    private void validateCamList(String[] camNames)
                        throws RbxIOException, InterruptedException
    {
        synchronized(camList) {
            // Delete cams that it is obvious are in trouble.
            int ii = 0;
            while(ii < camList.size()) {
                CamImage cam = (CamImage)(camList.get(ii));
                // Ghost cams are removed first, so a name whose old image is a ghost is restarted
                // by the loop below.
                if (cam.isGhost()) {
                    removeCam(cam);
                    continue;  // Don't increase ii, we just shrank the list.
                }
                ++ii;
            }

            // Start up subcams.
            for(ii = 0; ii < camNames.length; ++ii) {
                // Only names that have no cam image yet get a new image; existing ones are left
                // running.
                if (getCamByName(camNames[ii]) == null) {
                    try {
                        // Cams receive a plain InputStream from newStreamPair(false), while usbors
                        // receive an RbxReader from newStreamPair().
                        Object[] streams = nxSrc.newStreamPair(false);
                        CamImage cam = new CamImage
                            (proxy, nxSrc, camNames[ii],
                            (InputStream)(streams[0]), (RbxOutputStream)(streams[1]));
                        cam.startup();
                        addCam(cam);
                    }
                    catch (CamException ex) {
                        Log.get().log(1, ex);
                    }
                    catch (InterruptedException ex) {
                        // Interruption and I/O errors propagate out to the parser's run loop,
                        // which exits on interruption and invalidates the image on I/O errors.
                        throw ex;
                    }
                    catch (RbxIOException ex) {
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * Called on the parser thread from parseRepList with the names in the order the Rep sent them.
     */
    private void validateRepList(String[] repNames)
    {
        synchronized(repList) {
            boolean reload = true;
            // The comparison is order-sensitive: stored ["a","b"] against incoming ["b","a"] fails
            // at index 0 and forces a reload.
            if (repNames.length == repList.size()) {
                int ii = 0;
                while(ii < repNames.length) {
                    if (!repNames[ii].equals(repList.get(ii)))
                        break;
                    ++ii;
                }
                if (ii == repNames.length) // All strings match
                    reload = false;
            }
            // The list is rebuilt and repListMod bumped only when the names differ, so an
            // unchanged heartbeat leaves the counter alone.
            if (reload) {
                repList.clear();
                for(int ii = 0; ii < repNames.length; ++ii)
                    repList.add(repNames[ii]);
                ++repListMod;
                if (repListMod == 0)
                    repListMod = 1;
            }
        }
    }

    /**
     * Called on the parser thread from parseUsborList; it holds usborList while new usbors start,
     * like validateCamList.
     */
    private void validateUsborList(String[] usborNames)
                        throws RbxIOException, InterruptedException
    {
        synchronized(usborList) {

            // Delete usbors that it is obvious are in trouble.
            int ii = 0;
            while(ii < usborList.size()) {
                UsborImage usbor = (UsborImage)(usborList.get(ii));
                // Ghost usbors are removed so their names can be started again below.
                if (usbor.isGhost()) {
                    removeUsbor(usbor);
                    continue;  // Don't increase ii, we just shrank the list.
                }
                ++ii;
            }

            // Start up subusbors.
            for(ii = 0; ii < usborNames.length; ++ii) {
                // Only names that have no usbor image yet get a new image.
                if (getUsborByName(usborNames[ii]) == null) {
                    try {
                        // Each usbor image gets its own fresh stream pair: a reader and an output
                        // stream.
                        Object[] streams = nxSrc.newStreamPair();
                        UsborImage usbor = new UsborImage
                            (proxy, nxSrc, usborNames[ii],
                            (RbxReader)(streams[0]), (RbxOutputStream)(streams[1]));
                        usbor.startup();
                        addUsbor(usbor);
                    }
                    catch (UsborException ex) {
                        Log.get().log(1, ex);
                    }
                    catch (InterruptedException ex) {
                        throw ex;
                    }
                    catch (RbxIOException ex) {
                        throw ex;
                    }
                }
            }
        }
    }


    /** This is a convenience class for parsing the XML stream coming from the
     *   Rep client.  It provides some degree of tagged union handling (
     *   checking if the next element is one of a collection of elements)
     *   and checking when End elements are expected.
    **/
    private class NexusImageParser extends AbstractXmlParser implements Runnable
    {
        private int msgId;
        /**
         * Used only for pong replies, so the parser thread never takes the msgBuilder lock that
         * sendTask holds.
         */
        private final XmlMsgBuilder psrMsgBuilder = new XmlMsgBuilder();
        /**
         * Created with the parser as its Runnable and started only by startup.
         */
        private final Thread_cp psrThread;
        /**
         * Separate from the image's state; run keeps reading while this stays alive.
         */
        private final WorkerState psrWorkState = new WorkerState();

        NexusImageParser(RbxReader reader)
        {
            super(reader);
            // The thread name carries the stream source location.
            psrThread = new Thread_cp(this,
                "Altavio  - NexusImage Parser : " + nxSrc.getLocation());
        }


   // Parse functions.


        private void parseCamList() throws RbxIOException, RbxParseException,
                                           InterruptedException
        {
            // Expects numCams, then exactly that many empty camera elements each with a name, then
            // the camList close tag. For example, numCams 2 reads two camera names before the
            // close; any other element fails the parse.
            parseDemandEndOpenElem();
            int numCams = parseDemandElemInt(XmlLits.TAG_numCams);
            RbxList_cp camNameList = new RbxList_cp();
            for(int ii = 0; ii < numCams; ii++) {
                parseDemandBeginOpenElem(XmlLits.TAG_camera);
                camNameList.add(parseDemandAttrStr(XmlLits.ATTR_name));
                // TODO: Camera handles
                parseDemandEndEmptyElem();
            }
            parseDemandCloseElem(XmlLits.TAG_camList);
            String[] camNames = new String[camNameList.size()];
            camNameList.copyInto(camNames);
            // Reconciliation happens only after the whole element is parsed, so a malformed list
            // leaves the cam images unchanged.
            validateCamList(camNames);
        }

        /**
         * Entered after the error begin tag has been read; the code and position attributes are
         * required, while token and message are optional.
         */
        private void parseError(int msgId)  throws RbxIOException,
                                                   RbxParseException
        {
            int code = parseDemandAttrInt(XmlLits.ATTR_errorCode);
            int msgPos = parseDemandAttrInt(XmlLits.ATTR_errorMsgPos);
            String token = parseGetOptionalAttrStr(XmlLits.ATTR_errorToken);
            String descrip = parseGetOptionalAttrStr(XmlLits.ATTR_errorMsg);
            parseDemandEndEmptyElem();

            // The chat is removed so a later reply with the same id cannot complete it again; with
            // no pending chat the error is dropped.
            XmlChat chat = chatMgr.removePendingChat(msgId);
            if (chat != null)
                chat.error(code, msgPos, token, descrip);
        }

        /**
         * Both version strings are stored under semiFinalLock, together with repName's lock, so
         * other threads read them safely.
         */
        private void parseIdentifyNexus() throws RbxIOException, RbxParseException
        {
            parseDemandEndOpenElem();
            synchronized(semiFinalLock) {
                nexusVer = parseDemandElemStr(XmlLits.TAG_nexusVersion);
                rbxXmlVer = parseDemandElemStr(XmlLits.TAG_rbxXmlVersion);
            }
            parseDemandCloseElem(XmlLits.TAG_identifyNexus);
        }

        /**
         * Each heartbeat may carry any mix of usborList, camList and repList sections until its
         * close tag.
         */
        private void parseNexusHeartbeat()
            throws RbxIOException, RbxParseException, InterruptedException
        {
            // TODO: Do something with other aspects of this.
            parseDemandEndOpenElem();
            while(true) {
                // Returns null on the heartbeat close tag, which ends the loop.
                Token elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_nexusHeartbeat);
                if (elemTag == null)
                    break;

                if (elemTag.matches(XmlLits.TAG_usborList))
                    parseUsborList();
                else if (elemTag.matches(XmlLits.TAG_camList))
                    parseCamList();
                else if (elemTag.matches(XmlLits.TAG_repList))
                    parseRepList();
                else
                    throwError(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
            }
        }

        /**
         * An ok for an id with no pending chat, such as a sendTaskNoWait message, is consumed and
         * ignored.
         */
        private void parseOk(int msgId) throws RbxIOException, RbxParseException
        {
            parseDemandEndEmptyElem();

            XmlChat chat = chatMgr.removePendingChat(msgId);
            if (chat != null)
                chat.ok();
            // Otherwise it's an ok to an unknown message.
        }

        /**
         * The openAck must contain exactly one nexus element carrying a repName attribute, then
         * the close tag.
         */
        private void parseOpenAck() throws RbxIOException, RbxParseException
        {
            parseDemandEndOpenElem();
            parseDemandBeginOpenElem(XmlLits.TAG_nexus);
            synchronized(semiFinalLock) {
                repName = parseDemandAttrStr(XmlLits.ATTR_repName);
            }
            parseDemandEndEmptyElem();
            parseDemandCloseElem(XmlLits.TAG_openAck);
        }

        /**
         * Answers the Rep's ping with a pong echoing its timestamp, sent directly through cry
         * without taking a new message id.
         */
        private void parsePing() throws RbxIOException, RbxParseException
        {
            long pingTimeReceived = parseDemandAttrLong(XmlLits.ATTR_time);
            parseDemandEndEmptyElem();
            cry(psrMsgBuilder.openMsg().beginOpenElem(XmlLits.TAG_pong)
                .attrLong(XmlLits.ATTR_time, pingTimeReceived)
                .endEmptyElem().closeMsg());
        }

        /**
         * Handles the pong to a ping this side sent; its time attribute is the send timestamp from
         * ping.
         */
        private void parsePong() throws RbxIOException, RbxParseException
        {
            long pingTime = parseDemandAttrLong(XmlLits.ATTR_time);
            parseDemandEndEmptyElem();
            // For example, a ping stamped 1000 whose pong is parsed at 1037 adds a 37 sample to
            // the average.
            long roundTripTime = RbxUtil.getTimestamp() - pingTime;
            if (roundTripTime >= 0) // Ignore negative times, e.g. from clock wrap-around.
                avgPingTime.add(roundTripTime);
        }

        /**
         * Same grammar as parseCamList: numReps, then that many rep elements with a name, then the
         * close tag.
         */
        private void parseRepList() throws RbxIOException, RbxParseException
        {
            parseDemandEndOpenElem();
            int numReps = parseDemandElemInt(XmlLits.TAG_numReps);
            RbxList_cp repNameList = new RbxList_cp();
            for(int ii = 0; ii < numReps; ii++) {
                parseDemandBeginOpenElem(XmlLits.TAG_rep);
                repNameList.add(parseDemandAttrStr(XmlLits.ATTR_name));
                parseDemandEndEmptyElem();
            }
            parseDemandCloseElem(XmlLits.TAG_repList);
            String[] repNames = new String[repNameList.size()];
            repNameList.copyInto(repNames);
            validateRepList(repNames);
        }

        /**
         * Builds the reason text and invalidates the image; the thrown UsborException ends the
         * parser loop quietly in run.
         */
        private void parseSignOff()
                        throws RbxIOException, RbxParseException, UsborException
        {
            String reason = parseGetOptionalAttrStr(XmlLits.ATTR_reason);
            String reasonEx = parseGetOptionalAttrStr(XmlLits.ATTR_reasonEx);
            parseDemandEndEmptyElem();

            // Time to go.
            String msg = "Connection closed by peer.\n Reason: ";
            // For example, no reason and reasonEx "x" gives "Connection closed by peer.\n Reason:
            // unknown\n ReasonEx: x".
            msg = msg + (reason != null ? reason : "unknown");
            if (reasonEx != null)
                msg = msg + "\n ReasonEx: " + reasonEx;
            throw invalidate(msg, null);
        }

        /**
         * Same grammar as parseCamList, with numUsbor and usbor elements.
         */
        private void parseUsborList()
                    throws RbxIOException, RbxParseException, InterruptedException
        {
            parseDemandEndOpenElem();
            int numUsbor = parseDemandElemInt(XmlLits.TAG_numUsbor);
            RbxList_cp usborNameList = new RbxList_cp();
            for(int ii = 0; ii < numUsbor; ii++) {
                parseDemandBeginOpenElem(XmlLits.TAG_usbor);
                usborNameList.add(parseDemandAttrStr(XmlLits.ATTR_name));
                parseDemandEndEmptyElem();
            }
            parseDemandCloseElem(XmlLits.TAG_usborList);
            String[] usborNames = new String[usborNameList.size()];
            usborNameList.copyInto(usborNames);
            validateUsborList(usborNames);
        }

        /**
         * Reads one msg envelope per outer pass until psrWorkState is no longer alive; every exit
         * path either ends in invalidation or is a shutdown already under way.
         */
        public void run()
        {
          try {
            while(psrWorkState.isAlive()) {
                try {
                    // Marks the start of the envelope in the lexer before the msg begin tag is
                    // read.
                    lexer.mark(); // Possible rollback to [msg] point in message loop.

                    // Watch for messages.
                    parseDemandBeginOpenElem(XmlLits.TAG_msg);

                    // Get information on where results go.
                    int msgId = parseGetOptionalAttrInt(XmlLits.ATTR_id);

                    parseDemandEndOpenElem();

                    // Process elements within message.
                    while(psrWorkState.isAlive()) {
                        // Returns null at the msg close tag, ending this envelope and returning to
                        // the outer loop for the next one.
                        Token elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_msg);
                        if (elemTag == null)
                            break;

                        // Reply elements are dispatched with the envelope's id, so ok and error
                        // complete the chat that sendTask registered under that id.
                        if (elemTag.matches(XmlLits.TAG_nexusHeartbeat))
                            parseNexusHeartbeat();
                        else if (elemTag.matches(XmlLits.TAG_ok))
                            parseOk(msgId);
                        else if (elemTag.matches(XmlLits.TAG_error))
                            parseError(msgId);
                        else if (elemTag.matches(XmlLits.TAG_ping))
                            parsePing();
                        else if (elemTag.matches(XmlLits.TAG_pong))
                            parsePong();
                        else if (elemTag.matches(XmlLits.TAG_identifyNexus))
                            parseIdentifyNexus();
                        else if (elemTag.matches(XmlLits.TAG_openAck))
                            parseOpenAck();
                        else if (elemTag.matches(XmlLits.TAG_signOff))
                            parseSignOff();
                        else
                            throwError(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
                    }
                }
                catch (RbxParseException ex) {
                    // The parse error's code, position, token and text go into the cause string;
                    // invalidate tears everything down, and the exception it returns is caught
                    // below, ending the thread.
                    int code = ex.getParseError().getErrorCode();
                    int pos = ex.getPos();
                    String token = ex.getToken();
                    String errText = ex.getMessage();
                    throw invalidate("Erroneous message received from Nexus.  " +
                        "Error code: " + code + " Error pos: " + pos +
                        " Error token: " + token +
                        " Error description: " + errText,
                        ex);
                }
            }
          }
          catch (UsborException ex) {
            // Invalidation already took care of things.
          }
          catch (InterruptedException ex) {
            // Shutting down.
          }
          catch (RbxIOException ex) {
            // A read failure invalidates the whole image, which also stops this parser through
            // parser.shutdown.
            invalidate("Error reading from input stream", ex);
          }
        }

        /**
         * Can be called from another thread or, during invalidation, from the parser thread
         * itself.
         */
        void shutdown()
        {
            if (!psrWorkState.setDying()) // Already dying or dead?
                return;

            Log.get().trace(this, "shutdown", "begin");

            // Kill input stream since it is almost certainly the reason
            // the parser is blocked.
            lexer.closeInput();
            psrThread.halt();

            try {
                // When invalidated from the parser itself, the shutdown runs
                // on this thread, so it must not wait for itself.
                if (! psrThread.isCurrentThread())
                    psrThread.waitUntilHalted();
            }
            catch (InterruptedException ex) {
                // Restore the interrupted status.
                Thread_cp.interruptCurrent();
            }

            // Dead is set after the thread has halted, or immediately when called from the parser
            // thread.
            psrWorkState.setDead();
            Log.get().trace(this, "shutdown", "end");
        }

        /**
         * Holding psrWorkState keeps the thread start and the Working state together, so run sees
         * an alive state from its first check.
         */
        void startup()
        {
            synchronized(psrWorkState) {
                psrWorkState.setStarting();
                psrThread.start();
                psrWorkState.setWorking();
            }
        }

        /**
         * Logs identify the parser by the image's location plus " Parser".
         */
        public String toString()
        { return NexusImage.this.toString() + " Parser"; }
    }
}
