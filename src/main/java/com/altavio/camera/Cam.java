package com.altavio.camera;

import com.altavio.internal.CamException;
import com.altavio.internal.Log;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.vision.NexusCognit;
import com.altavio.vision.NexusCognitionParams;
import com.altavio.vision.Vision;
import com.altavio.vision.VisionException;

import java.util.ArrayList;

/**
 * Represents a digital camera connected to the local machine.
 */
public class Cam {

    /**
     * The smallest possible setting for the USB bandwidth.
     * @see Cam#setUsbBandwidth
     */
    public static final int MIN_USB_BANDWIDTH = 1;

    /**
     * The largest possible settgin for the USB bandwidth.
     * @see Cam#setUsbBandwidth
     */
    public static final int MAX_USB_BANDWIDTH = 8;

    /**
     * The USB bandwidth assumed when the camera's current setting can't be
     *   read.
     */
    public static final int DEFAULT_USB_BANDWIDTH = 1;


    // PACKAGE FIELDS

    /** A 1-word string describing the driver of this camera: "vfw". */
    final String driverName;

    /**
     * A driver-specific string denoting the version of this camera's driver:
     *   "4.10.0000 1.10".
     */
    final String driverVer;

    /** A human-readable camera description: "nVidia NVFG4" */
    final String description;

    /** A persistent serial string unique to the camera. */
    final String persistId;

    /** A list of this camera's native properties. */
    final CamProperty[] props;

    /** An arbitrary name corresponding to this camera object. */
    final String name;


    // PRIVATE FIELDS

    /** An internal, native code that identifies this camera to the JNI. */
    final int nativeHandle;

    /**
     * Indicates whether this object is working, dying or dead.
     */
    private final WorkerState state;

    /**
     * True if we're currently capturing images; false otherwise.
     */
    private boolean capturing = false;
    private boolean captureChangePending = false;

    /**
     * Non-null exactly while capturing is true. enableCapture creates it, and disableCapture drops
     * it after asking it to halt.
     */
    private GrabberThread grabberThread = null;

    /**
     * Java-set health status.
     * @see Cam#getJavaCamHealth
     */
    private int javaCamHealth = 0;

    /**
     * Modification id for the source image. Incremented when a new source
     * image is captured by the grabber thread.
     */
    private int grabberImgMod = 1;

    /**
     * The USB bandwidth the camera is currently using.
     * @see Cam#getUsbBandwidth
     */
    private int lastKnownUsbBandwidth;

    private int usbBandwidthMod = 1;

    /**
     * A list of CamReps currently capturing from this camera. Used so we can
     * notify the CamReps (and thereby users of the CamReps) if and when the
     * Cam dies.
     *
     * Access to this list should be synchronized on itself.
     */
    private final ArrayList reps;

    /**
     * List of CamAdapters capturing from this camera. Access to this list
     *   should be synchronized on itself.
     */
    private final ArrayList adapters = new ArrayList();

    /**
     * Vision tracking parameters for cognit extraction.
     */
    private final NexusCognitionParams visionParams =
            new NexusCognitionParams();


    // PROTECTED METHODS

    protected void finalize() {
        // Runs the same shutdown as an explicit call. A Cam that is already shutting down returns
        // from shutdown at its first check.
        shutdown();
    }

    /**
     * Adapters are copied under the lock and called outside it, so a callback may add or remove
     * adapters without changing the list being walked.
     */
    private void fireExceptionEvent(Exception ex) {
        CamAdapter[] adps;
        synchronized (adapters) {
            adps = new CamAdapter[adapters.size()];
            adapters.toArray(adps);
        }
        for (int ii = 0; ii < adps.length; ii++) {
            adps[ii].exceptionOccurred(this, ex);
        }
    }


    // PUBLIC METHODS

    /**
     * Constructs a new Cam object around the given <code>nativeHandle</code>
     *   and <code>name</code>. The camera is not polled for images until a
     *   client adds a CamAdapter via addCamAdapter.
     *
     * This method queries the camera for a variety of information (such as
     *   its "driver version" and "description").
     */
    public Cam(final int nativeHandle, final String name)
            throws NativeCamException {
        super();
        reps = new ArrayList();
        state = new WorkerState();
        this.nativeHandle = nativeHandle;
        this.name = name;
        // A NativeCamException from the description, driver, id or property queries aborts
        // construction. Only the bandwidth query has a fallback.
        this.description = NativeCam.getDescription(nativeHandle);
        this.driverName = NativeCam.getDriverName(nativeHandle);
        this.driverVer = NativeCam.getDriverVer(nativeHandle);
        this.persistId = NativeCam.getPersistentId(nativeHandle);
        this.props = NativeCam.getProperties(nativeHandle);
        try {
            // An unreadable bandwidth is not fatal. DEFAULT_USB_BANDWIDTH is reported until
            // setUsbBandwidth succeeds.
            lastKnownUsbBandwidth = NativeCam.getUsbBandwidth(nativeHandle);
        }
        catch (NativeCamException ex) {
            lastKnownUsbBandwidth = DEFAULT_USB_BANDWIDTH;
        }
        javaCamHealth = 0;
        state.setWorking();
        /* Grabber thread is not started until addCamAdapter() is called. */
    }

    /**
     * An adapter already present is left as it is, with its countdowns untouched. The first
     * adapter added starts capture. If that fails, the Cam is invalidated with -5 and the adapter
     * is not added.
     */
    public void addCamAdapter(final CamAdapter adapter) throws CamException {
        if (adapter == null) {
            throw new NullPointerException("Listener cannot be null.");
        }
        if (!isHealthy()) throw new CamException("Cam is not healthy");
        synchronized (adapters) {
            // If already registered, just return.
            if (adapters.contains(adapter)) return;
            // Alignment happens while the adapters lock is held, so the grabber thread cannot tick
            // the other adapters between alignment and insertion.
            resyncAdapter(adapter);
            // Emptiness is checked before the add, so only the first adapter starts the grabber
            // thread.
            if (adapters.isEmpty()) {
                try {
                    enableCapture();
                }
                catch (final NativeCamException ex) {
                    // Health code for a failure to enable capture.
                    invalidate(CamHealth.IO_ERROR);
                    throw new CamException("Failed to enable capture.", ex);
                }
            }
            adapters.add(adapter);
        }
    }

    /**
     * Appends a chunk of XML representing this Cam to the given
     *   XmlMsgBuilder, and returns the builder.
     * @param xmlMsg An existing XmlMsgBuilder, or null to force the method
     *   to allocate its own.
     */
    public XmlMsgBuilder buildIdentityMsg(XmlMsgBuilder xmlMsg) {
        if (xmlMsg == null) xmlMsg = new XmlMsgBuilder();
        xmlMsg.openMsg()
                .openElem(XmlLits.TAG_identifyCam)
                .elemStr(XmlLits.TAG_name, name)
                .closeElem(XmlLits.TAG_identifyCam)
                .closeMsg();
        return xmlMsg;
    }

    /**
     * Never returns 0. After overflow the count runs through negative values and skips 0, so -1 is
     * followed by 1.
     */
    private synchronized int bumpImageMod() {
        grabberImgMod++;
        if (grabberImgMod == 0) grabberImgMod = 1;
        return grabberImgMod;
    }

    /**
     * Callers hold the adapters lock. halt only signals the thread and does not wait for it. A
     * failure of the native disable is ignored, and capturing is cleared anyway.
     */
    private void disableCapture() {
        if (capturing) {
            grabberThread.halt();
            grabberThread = null;
            try {
                NativeCam.disableCapture(nativeHandle);
            } catch (NativeCamException ex) {}
            capturing = false;
        }
    }

    /**
     * Native capture is enabled first. If it throws, no thread is started and capturing stays
     * false, so a later call can retry.
     */
    private void enableCapture() throws NativeCamException {
        if (!capturing) {
            NativeCam.enableCapture(nativeHandle);
            grabberThread = new GrabberThread();
            grabberThread.start();
            capturing = true;
        }
    }

    public String getDescription() {
        return description;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getDriverVersion() {
        return driverVer;
    }

    public int getErrorColorScale() {
        return visionParams.getFitDisplayGain();
    }

    /**
     * Gets this camera's health, a-la CamManager health codes.
     */
    public int getHealth() {
        // A Java-set code takes precedence over the native one. 0 means healthy in both.
        if (getJavaCamHealth() != 0) return javaCamHealth;
        int nativeHealth = NativeCam.getHealthCode(nativeHandle);
        if (nativeHealth != 0) {
            invalidate(nativeHealth);
        }
        return nativeHealth;
    }

    /**
     * Returns the last-obtained camera image's height, in pixels.
     */
    public int getImageHeight() throws CamException {
        try {
            return NativeCam.getImageHeight(nativeHandle);
        }
        catch (final NativeCamException ex) {
            throw new CamException("Failed to get image height.", ex);
        }
    }

    /**
     * Returns the modification id of the grabber thread's most recent source
     *   image. Note that this method does NOT return the nativeCam.imageMod
     *   field.
     */
    public synchronized int getImageMod() {
        // Starts at 1 and is never 0.
        return grabberImgMod;
    }

    /**
     * Returns the last-obtained camera image's size, in bytes.
     */
    public int getImageSize() throws CamException {
        try {
            return NativeCam.getImageSize(nativeHandle);
       }
        catch (final NativeCamException ex) {
            throw new CamException("Failed to get image size.", ex);
        }
    }

    /**
     * Returns the last-obtained camera image's width, in pixels.
     */
    public int getImageWidth() throws CamException {
        try {
            return NativeCam.getImageWidth(nativeHandle);
        }
        catch (final NativeCamException ex) {
            throw new CamException("Failed to get image width.", ex);
        }
    }

    private synchronized int getJavaCamHealth() {
        return javaCamHealth;
    }

    public String getName() {
        return name;
    }

    /**
     * @return The USB bandwidth currently used by this camera, between
     * MIN_USB_BANDWIDTH and MAX_USB_BANDWIDTH.
     */
    public synchronized int getUsbBandwidth() {
        return lastKnownUsbBandwidth;
    }

    public NexusCognitionParams getVisionParams() {
        // Returns a new object on each call. Changes to it reach this Cam only through
        // setVisionParameters.
        return new NexusCognitionParams(visionParams);
    }

    /**
     * Returns the modification id for the vision tracking params. This can
     * be used to keep track of any changes in the tracking params, without
     * having to build an XML message describing them or do a more expensive
     * comparisson.
     */
    public int getVisionParamsMod() {
        return visionParams.getMod();
    }

    /**
     * Try to invalidate this cam.
     * <p>
     * This will invalidate this camera if and only if it has not already been
     * invalidated.
     * @param newHealth The health code for if we succeed in invalidating this
     * camera.
     */
    /*package*/ void invalidate(final int newHealth) {
        // Checking and setting the health under the state lock lets only one caller record a code,
        // so the first code wins. Notification and shutdown run outside the lock.
        synchronized (state) {
            /* If we've already invalidated this cam, then just exit. */
            if (getJavaCamHealth() != 0) return;
            setJavaCamHealth(newHealth);
        }
        CamManager.get().camInvalidated(this);
        // shutdown calls invalidate(1) in turn, which returns at once because the health is
        // already nonzero.
        shutdown();
    }

    /**
     * Determines if this Cam is not connected to a real camera, and
     * invalidates it if so.
     *
     * @return True if this camera is a ghost. False otherwise.
     */
    public boolean isGhost() {
        boolean isGhost = NativeCam.isGhost(nativeHandle);
        // Health code for a detached camera.
        if (isGhost) invalidate(CamHealth.DISCONNECTED);
        return isGhost;
    }

    public boolean isHealthy() {
        return getHealth() == 0;
    }

    /**
     * Associates a CamRep to this camera.
     *
     * CamReps should be registered via this method immediately before their
     * thread is started, so that they are on the list of "clients" that get
     * invalidated if this camera dies.
     *
     * @see Cam#unregisterRep(CamRep)
     */
    /*package*/ void registerRep(final CamRep crep) throws CamException {
        // The health check and the add share the reps lock with shutdown. shutdown makes the
        // health nonzero before clearing the list under this lock, so no rep can be added after
        // the clear and miss its invalidate.
        synchronized (reps) {
            if (!isHealthy()) throw new CamException("Cam is not healthy");
            if (!reps.contains(crep)) reps.add(crep);
        }
    }

    /**
     * Removing the last adapter stops capture. Removing an adapter that was never added changes
     * nothing, and disableCapture does nothing when not capturing.
     */
    public void removeCamAdapter(final CamAdapter adapter) {
        synchronized (adapters) {
            adapters.remove(adapter);
            if (adapters.isEmpty()) {
                disableCapture();
            }
        }
    }

    /**
     * Sets the new adapter's countdowns so its deliveries fall on the same ticks as other
     * adapters', letting one grabbed image serve several. Pass one matches like with like. Pass
     * two matches source against cognits. The fallback copies the countdown of the other adapter
     * with the shortest interval. Two schedules line up when one interval divides the other.
     */
    public void resyncAdapter(final CamAdapter adapter) {
        final boolean wantSource = adapter.wantsSource();
        final int sourceInterval = adapter.getSourceInterval();
        final boolean wantCognits = adapter.wantsCognits();
        final int cognitsInterval = adapter.getCognitsInterval();

        // With one shared interval, a single match fixes both countdowns.
        final boolean syncBoth = ((wantSource && wantCognits) &&
                (sourceInterval == cognitsInterval));
        boolean sourceDone = !wantSource;
        boolean cognitsDone = !wantCognits;

        synchronized (adapters) {
            /* First check other adapters for sync on both. */
            for (int ii = 0, size = adapters.size(); ii < size; ii++) {
                final CamAdapter otherAdapter =
                        (CamAdapter)adapters.get(ii);
                if (otherAdapter == adapter) continue;
                if (!cognitsDone && otherAdapter.wantsCognits()) {
                    final int otherInterval = otherAdapter.getCognitsInterval();
                    final int otherCountdown =
                            otherAdapter.getCognitsCountdown();

                    /* Check for syncing opportunities. */
                    int countdown = -1;
                    // Example: another adapter has interval 5 and countdown 3, and ours has
                    // interval 10. Ours gets 3, and every firing of ours then falls on one of the
                    // other's. Intervals are positive (see reinit), so the modulus never divides
                    // by zero.
                    if (otherInterval <= cognitsInterval) {
                        if ((cognitsInterval % otherInterval) == 0) {
                            countdown = otherCountdown;
                        }
                    }
                    else if ((otherInterval % cognitsInterval) == 0) {
                        // Example: another adapter has interval 10 and countdown 7, and ours has
                        // interval 5. 7 % 5 = 2, so ours fires at ticks 2, 7, 12 and meets the
                        // other at 7.
                        countdown = otherCountdown % cognitsInterval;
                    }
                    if (countdown != -1) {
                        /* There is an opportunity to sync cognits xml! */
                        adapter.setCognitsCountdown(countdown);
                        cognitsDone = true;
                        if (syncBoth) {
                            /* Both source and cognits sync'ed on the same
                             *   adapter.
                             */
                            adapter.setSourceCountdown(countdown);
                            sourceDone = true;
                            break;
                        }
                        if (sourceDone) break;
                    }
                }

                if (!sourceDone && otherAdapter.wantsSource()) {
                    final int otherInterval = otherAdapter.getSourceInterval();
                    final int otherCountdown =
                            otherAdapter.getSourceCountdown();

                    /* Check for syncing opportunities. */
                    int countdown = -1;
                    if (otherInterval <= sourceInterval) {
                        if ((sourceInterval % otherInterval) == 0) {
                            countdown = otherCountdown;
                        }
                    }
                    else if ((otherInterval % sourceInterval) == 0) {
                        countdown = otherCountdown % sourceInterval;
                    }
                    if (countdown != -1) {
                        /* There is an opportunity to sync source xml! */
                        adapter.setSourceCountdown(countdown);
                        sourceDone = true;
                        if (cognitsDone) break;
                    }
                }
            }
            // Finished when every wanted kind is matched. A kind that is not wanted counts as done
            // from the start.
            if (sourceDone && cognitsDone) return;

            /* Now check other adapters for sync on cross-elements. */
            for (int ii = 0, size = adapters.size(); ii < size; ii++) {
                final CamAdapter otherAdapter =
                        (CamAdapter)adapters.get(ii);
                if (otherAdapter == adapter) continue;
                // Cross pass: cognits can share another adapter's source schedule, since cognits
                // are extracted from the same grabbed image.
                if (!cognitsDone && otherAdapter.wantsSource()) {
                    final int otherInterval = otherAdapter.getSourceInterval();
                    final int otherCountdown =
                            otherAdapter.getSourceCountdown();

                    /* Check for syncing opportunities. */
                    int countdown = -1;
                    if (otherInterval <= cognitsInterval) {
                        if ((cognitsInterval % otherInterval) == 0) {
                            countdown = otherCountdown;
                        }
                    }
                    else if ((otherInterval % cognitsInterval) == 0) {
                        countdown = otherCountdown % cognitsInterval;
                    }
                    if (countdown != -1) {
                        /* There is an opportunity to sync cognits xml! */
                        adapter.setCognitsCountdown(countdown);
                        cognitsDone = true;
                        if (syncBoth) {
                            /* Both source and cognits sync'ed on the same
                             *   adapter.
                             */
                            adapter.setSourceCountdown(countdown);
                            sourceDone = true;
                            break;
                        }
                        if (sourceDone) break;
                    }
                }

                if (!sourceDone && otherAdapter.wantsCognits()) {
                    final int otherInterval =
                            otherAdapter.getCognitsInterval();
                    final int otherCountdown =
                            otherAdapter.getCognitsCountdown();

                    /* Check for syncing opportunities. */
                    int countdown = -1;
                    if (otherInterval <= sourceInterval) {
                        if ((sourceInterval % otherInterval) == 0) {
                            countdown = otherCountdown;
                        }
                    }
                    else if ((otherInterval % sourceInterval) == 0) {
                        countdown = otherCountdown % sourceInterval;
                    }
                    if (countdown != -1) {
                        /* There is an opportunity to sync source xml! */
                        adapter.setSourceCountdown(countdown);
                        sourceDone = true;
                        if (cognitsDone) break;
                    }
                }
            }
            if (sourceDone && cognitsDone) return;

            /* Still not sync'ed up; guess a decent opportunity. */
            int mostUrgentInterval = Integer.MAX_VALUE;
            int mostUrgentCountdown = -1;
            for (int ii = 0, size = adapters.size(); ii < size; ii++) {
                final CamAdapter otherAdapter = (CamAdapter)adapters.get(ii);
                if (otherAdapter == adapter) continue;

                if (otherAdapter.wantsCognits()) {
                    final int otherInterval = otherAdapter.getCognitsInterval();

                    /* Check for urgency. */
                    if ((mostUrgentInterval == -1) ||
                            (mostUrgentInterval > otherInterval)) {
                        mostUrgentInterval = otherInterval;
                        mostUrgentCountdown = otherAdapter.getCognitsCountdown();
                    }
                }

                if (otherAdapter.wantsSource()) {
                    final int otherInterval = otherAdapter.getSourceInterval();

                    /* Check for urgency. */
                    if ((mostUrgentInterval == -1) ||
                            (mostUrgentInterval > otherInterval)) {
                        mostUrgentInterval = otherInterval;
                        mostUrgentCountdown = otherAdapter.getSourceCountdown();
                    }
                }
            }
            if (mostUrgentCountdown != -1) {
                if (!sourceDone) {
                    adapter.setSourceCountdown(mostUrgentCountdown);
                }
                if (!cognitsDone) {
                    adapter.setCognitsCountdown(mostUrgentCountdown);
                }
            }
        }
    }

    /** Sets javaCamHealth. */
    private synchronized void setJavaCamHealth(int health) {
        javaCamHealth = health;
    }

    /** Sets lastKnownUsbBandwidth. */
    private synchronized void setLastKnownUsbBandwidth(int bandwidth) {
        lastKnownUsbBandwidth = bandwidth;
    }

    /**
     * Sets the USB bandwidth for this camera.
     * Valid settings are any integer between 1 and 8, inclusive, with 1 being
     * the minimum USB bandwidth and 8 being the maximum USB bandwidth.
     *
     * @param bandwidth The setting for this camera's USB bandwidth.
     * @see Cam#MIN_USB_BANDWIDTH
     * @see Cam#MAX_USB_BANDWIDTH
     * @see Cam#getUsbBandwidth
     * @exception CamException if we weren't able to adjust the USB bandwidth.
     * @exception IllegalArgumentException if <code>bandwidth</code> is < 1 or
     * > 8.
     */
    public void setUsbBandwidth(int bandwidth)
            throws CamException, IllegalArgumentException {
        // Checked before the native call, so out-of-range values never reach the driver.
        if ((bandwidth < MIN_USB_BANDWIDTH) || (bandwidth > MAX_USB_BANDWIDTH)) {
            throw new IllegalArgumentException("USB bandwidth out " +
                "of range: " + bandwidth);
        }
        try {
            NativeCam.setUsbBandwidth(nativeHandle, bandwidth);
            // The cached value changes only after the native call succeeds.
            setLastKnownUsbBandwidth(bandwidth);
        }
        catch (NativeCamException ex) {
            // Only the text of the native exception is kept, not the exception itself as cause.
            throw new CamException(ex.toString());
        }
    }

    /**
     * Sets the current vision tracking params to those of <code>cp</code>.
     * To modify this Cam's vision params, use <code>getVisionParams</code>,
     * adjust the returned NexusCognitionParams object and pass it in here.
     *
     * @param cp The new NexusCognitionParams.
     * @exception IllegalArgumentException If any of the fields in
     * <code>cp</code> are outside of valid ranges.
     * @see Cam#getVisionParams
     * @see NexusCognitionParams
     */
    public void setVisionParameters(NexusCognitionParams cp)
            throws IllegalArgumentException {
        visionParams.setAll(cp);
    }

    /**
     * Initiates a camera shutdown.
     *
     * This cam will be invalidated and any CamReps attached to this cam will
     * be notified (they, in turn, will notify their users) that a shutdown has
     * been initiated.
     */
    public void shutdown() {
        // invalidate below calls shutdown again, so setDying must report false on every call after
        // the first. That is what stops this from recursing.
        if (!state.setDying()) return;
        Log.get().trace(this, "shutdown", "begin");
        // Health code for a camera that is shutting down.
        invalidate(CamHealth.SHUTDOWN);
        // Health is already nonzero here, so registerRep refuses new reps. The list is copied and
        // cleared under its lock, and each rep is invalidated outside it.
        final CamRep[] crepsArray;
        synchronized (reps) {
            crepsArray = new CamRep[reps.size()];
            reps.toArray(crepsArray);
            reps.clear();
        }
        for (int ii = 0; ii < crepsArray.length; ii++) {
            crepsArray[ii].invalidate("Camera shutdown", null);
        }
        synchronized (adapters) {
            // Taken under the adapters lock like every other change to the capture state.
            disableCapture();
        }
        state.setDead();
        Log.get().trace(this, "shutdown", "end");
    }

    public String toString() {
        return name;
    }

    /**
     * Detaches a CamRep from this camera object.
     *
     * @see Cam#registerRep(CamRep)
     */
    /*package*/ void unregisterRep(CamRep rep) {
        synchronized (reps) {
            reps.remove(rep);
        }
    }


    // PRIVATE CLASSES

    /**
     * Worker thread that grabs source images from the camera, extracts
     *   cognits when needed and dispatches both to the registered
     *   CamAdapters. Adapters are scheduled in clock ticks of TICK_UNIT_MS;
     *   a new image is only grabbed when some adapter is due for data.
     */
    private class GrabberThread extends Thread {

        /**
         * One tick is 200 ms, the unit of the adapter intervals and countdowns.
         */
        static final long TICK_UNIT_MS = 200;
        static final float FIT_DISCRIM = 3.4E20F;

        /**
         * When true, indicates that the grabber thread should stop.
         *
         * This field is set only by the halt method.
         */
        volatile boolean shouldStop = false;

        private long prevFireTime = 0;

        /**
         * Wall-clock time of the next tick boundary. It is advanced by whole ticks, so the
         * schedule does not drift with processing time.
         */
        private long targetTime;

        GrabberThread() {
            super("Altavio-Cam-GrabberThread" + nativeHandle);
        }

        /**
         * interrupt wakes the thread from its sleep. A wait for an image instead times out within
         * 500 ms and then rechecks shouldStop.
         */
        void halt() {
            shouldStop = true;
            interrupt();
        }

        public void run() {
            try {
            // needSrc starts false, so the first pass grabs nothing and only ticks the adapters.
            // reinit's countdown of 1 makes them due on the next pass.
            boolean needSrc = false;
            boolean gotSrc = false;
            boolean needCog = false;
            boolean gotCog = false;
            byte[] srcImg = null;
            int imgMod = 0;
            int nativeCamMod = NativeCam.getImageMod(nativeHandle);
            /* Image dimensions are queried once, before the capture loop. */
            int srcImgSize = getImageSize();
            // A failure here ends the thread through the general catch with health -14.
            int srcImgWidth = getImageWidth();
            int srcImgHeight = getImageHeight();
            NexusCognit[] cognitArray = null;
            NexusCognitionParams cp = null;
            final XmlMsgBuilder cognitsXml = new XmlMsgBuilder(1024);

            targetTime = System.currentTimeMillis();
            while (!shouldStop) {

                gotSrc = false;
                gotCog = false;
                cognitsXml.clear();
                if (needSrc) {
                    // A fresh array for every frame, because adapters are handed this array and
                    // may keep it.
                    srcImg = new byte[srcImgSize];
                    // Waits for an image newer than nativeCamMod. The 500 ms timeout bounds how
                    // long a halt can go unnoticed.
                    while (!NativeCam.waitForImage(nativeHandle,
                                    nativeCamMod, 500) && !shouldStop) {
                        // Must loop periodically to check if thread is halting.
                    }
                    if (shouldStop) {
                        // Signals that we're stopping.
                        break;
                    }
                    // The returned id becomes the baseline, so the next wait is for a newer frame.
                    nativeCamMod = NativeCam.getImage(nativeHandle, srcImg);
                    imgMod = bumpImageMod();
                    gotSrc = true;
                    if (needCog) {
                        // One params snapshot per frame, so the cognits and the cp handed to
                        // adapters always match.
                        cp = getVisionParams();
                        cognitArray = Vision.extractCognits(srcImg,
                                srcImgWidth, srcImgHeight,
                                cp.getBrightObjects(), cp.getBgPolyOrder(),
                                cp.getThresholdGain(),
                                cp.getRedGain(), cp.getBlueGain(), cp.getGreenGain(),
                                cp.getMinBlobPixels(), cp.getMaxBlobPixels(),
                                cp.getMinBlobRatio(), 360, FIT_DISCRIM,
                                cp.getMaxFits());
                        gotCog = true;
                    }
                }
                needSrc = false;
                needCog = false;

                /* Count the ticks that have elapsed, including overruns. */
                long tickTime = System.currentTimeMillis();
                long diffTime = tickTime - targetTime;
                // Example: targetTime is 1000 and now is 1450. diff is 450, so 450/200+1 = 3
                // ticks, and targetTime becomes 1600. A diff of 200 or less, including an early
                // wake, counts as one tick.
                long ticks = diffTime > TICK_UNIT_MS
                        ? (diffTime / TICK_UNIT_MS) + 1 : 1;
                targetTime += ticks * TICK_UNIT_MS;

                synchronized (adapters) {
                    int ii = 0;
                    for (int size = adapters.size(); ii < size; ii++) {
                        final CamAdapter ca = (CamAdapter)adapters.get(ii);
                        synchronized(ca) {
                            /* Determine what we have that this consumer wants. */
                            boolean neededSrc = ca.isDueForSource();
                            boolean neededCog = ca.isDueForCognits();

                            // Fire only if everything due was actually obtained. An adapter due
                            // for source on a pass with no grab is skipped and stays due, since
                            // clockTick stops at 0.
                            if ((neededSrc || neededCog)
                                    && (!neededSrc || gotSrc)
                                    && (!neededCog || gotCog)) {

                                /* Build the xml if:
                                 *  1.) We're supposed to.
                                 *  2.) We attempted to capture a cog array.
                                 *  3.) The xml has not been built.
                                 */
                                if (neededCog && gotCog && cognitsXml.isEmpty()) {
                                    // The XML is built at most once per frame, and the same
                                    // builder goes to every adapter.
                                    CamRep.buildCognitsXml(cognitsXml, cognitArray, cp);
                                }

                                ca.fireEvent(Cam.this, imgMod, srcImg,
                                    cognitArray, cp, cognitsXml);
                            }

                            /* Advance the adapter by the elapsed ticks. */
                            for (long jj = 0; jj < ticks; jj++) {
                                // Ticks run after firing. fireEvent resets a countdown to its
                                // interval, so interval 5 at one tick per pass fires every 5
                                // passes, about 1 s.
                                ca.clockTick();
                            }

                            // The next pass's needs are taken after the ticks, so a grab happens
                            // on the pass where an adapter has come due.
                            if (ca.isDueForCognits()) {
                                needSrc = true;
                                needCog = true;
                            }
                            else if (ca.isDueForSource()) {
                                needSrc = true;
                            }
                        }
                    }

                    /* Don't keep references to these. */
                    srcImg = null;
                    // Cleared on every pass. Otherwise the thread would hold the last frame until
                    // the next grab.
                    cognitArray = null;
                    cp = null;
                }
                // After an overrun, targetTime lies ahead again (1600 against 1450 above), so the
                // wait is 150 ms.
                long waitTime = targetTime - System.currentTimeMillis();
                if (waitTime > 0) {
                    Thread.sleep(waitTime);
                }
            }
            }
            catch (final InterruptedException ex) {}
            catch (final Exception ex) {
                // Health code 2 for vision failures, -14 for other exceptions.
                final int caHealth = (ex instanceof VisionException)
                        ? CamHealth.VISION_ERROR
                        : CamHealth.GENERAL_ERROR;
                // This leads to shutdown and disableCapture on this same thread. halt only sets a
                // flag and interrupts, so the thread never waits on itself.
                invalidate(caHealth);
                Log.get().debug(this, "run",
                        "Exception occurred during image processing: " +
                        ex.getMessage());
                fireExceptionEvent(ex);
                // The error path notifies adapters of the cause and skips the capture-disabled
                // notice below.
                return;
            }
            // Reached on a normal stop or on an interrupt from halt. Adapters learn that capture
            // has ended, unless a newer grabber thread has already taken over.
            final CamAdapter[] adps;
            synchronized (adapters) {
                if ((grabberThread != null) && (grabberThread != this)) return;
                adps = new CamAdapter[adapters.size()];
                adapters.toArray(adps);
            }
            final CamException disabledEx =
                    new CamException("Image capture disabled.");
            for (int ii = 0; ii < adps.length; ii++) {
                adps[ii].exceptionOccurred(Cam.this, disabledEx);
            }
        }

        public String toString() {
            return getName() + "-GrabberThread";
        }
    }
}
