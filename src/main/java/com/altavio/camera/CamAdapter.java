package com.altavio.camera;

import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.vision.NexusCognit;
import com.altavio.vision.NexusCognitionParams;

/**
 * An adapter to make writing Cam consumers easier.
 *
 * This class covers synchronization issues and allows the Cam consumer to
 *   focus on handling the Cam messages that it cares about.
 */
public abstract class CamAdapter {

    /**
     * 5 ticks of 200 ms, one delivery per second.
     */
    public static final int DEFAULT_TICK_INTERVAL = 5;


    /** True if this CamAdapter wants to receive new source images. */
    private boolean sourceEnabled;

    /** True if this CamAdapter wants to receive new cognits. */
    private boolean cognitsEnabled;

    /**
     * Only reported by wantsCognitsXml. The grabber builds and passes the XML whenever cognits are
     * due.
     */
    private boolean cognitsXmlEnabled;

    private int sourceInterval;
    private int cognitsInterval;
    /**
     * Ticks until the next delivery. 0 means due, if that kind is enabled. clockTick never lets
     * these go below 0.
     */
    private int sourceCountdown;
    private int cognitsCountdown;


    /**
     * Builds an adapter which will receive data at the specified intervals.
     * @param wantSource If true, calls to imageProcessed() will include a
     *   source image.
     * @param sourceInterval How often --- in 200 millisecond ticks --- to
     *   generate source images. Must be positive.
     * @param wantCognits If true, calls to imageProcessed() will include an
     *   array of NexusCognit objects.
     * @param cognitsInterval How often --- in 200 millisecond ticks --- to
     *   generate arrays of NexusCognit objects and add them to calls to
     *   imageProcessed(). Must be positive.
     * @param wantCognitsXml The value reported by wantsCognitsXml().
     */
    public CamAdapter(final boolean wantSource, final int sourceInterval,
                      final boolean wantCognits, final int cognitsInterval,
                      final boolean wantCognitsXml) {
        super();
        reinit(wantSource, sourceInterval, wantCognits, cognitsInterval,
                wantCognitsXml);
    }

    /**
     * Builds a CamAdapter which will receive data as frequently as DEFAULT_TICK_INTERVAL.
     * <p>
     * Note: sourceEnabled is initially false, cognitsEnabled is initially false
     * and cognitsXmlEnabled is initially false.
     *
     * @see CamAdapter#DEFAULT_TICK_INTERVAL
     *
     */
    public CamAdapter() {
        this(false, DEFAULT_TICK_INTERVAL, false, DEFAULT_TICK_INTERVAL, false);
    }

    /**
     * Clamped at 0, so data that is due stays due until fireEvent restarts the countdown, even
     * across several ticks without a grab.
     */
    synchronized void clockTick() {
        sourceCountdown--;
        if (sourceCountdown < 0) sourceCountdown = 0;

        cognitsCountdown--;
        if (cognitsCountdown < 0) cognitsCountdown = 0;
    }

    /**
     * Called by the Cam's grabber thread when it encounters an exception or
     * when image capture is disabled.
     * @param cam The Cam that called exceptionOccurred.
     * @param ex The exception that occurred.
     */
    protected abstract void exceptionOccurred(Cam cam, Exception ex);

    /**
     * Passes the specified image/cognit data on to imageProcessed() and
     *   restarts the countdowns of the data that was due.
     *
     * Note: this method is called by the grabber thread.
     *
     * @param imgMod The modification id of the source image.
     * @param srcBytes The source bytes of the most recently gotten source
     *   image; passed on as null if this adapter isn't due for source.
     * @param cognits The most recent cognits extracted from the source image;
     *   passed on as null if this adapter isn't due for cognits.
     */
    synchronized void fireEvent(final Cam src, final int imgMod,
            final byte[] srcBytes, final NexusCognit[] cognits,
            final NexusCognitionParams cp, final XmlMsgBuilder cognitsXml) {
        // Only the kinds due now are passed on, and the rest go as null. The grabber checks due
        // status under this adapter's lock just before calling, so the two checks agree.
        byte[] txSrcBytes = srcBytes;
        NexusCognit[] txCognits = cognits;
        NexusCognitionParams txCp = cp;
        XmlMsgBuilder txCognitsXml = cognitsXml;
        if (isDueForSource()) {
            sourceCountdown = sourceInterval;
        }
        else {
            txSrcBytes = null;
        }
        if (isDueForCognits()) {
            cognitsCountdown = cognitsInterval;
        }
        else {
            txCognits = null;
            txCp = null;
            txCognitsXml = null;
        }
        imageProcessed(src, imgMod, txSrcBytes, txCognits, txCp, txCognitsXml);
    }

    synchronized int getCognitsCountdown() {
        return cognitsCountdown;
    }

    /**
     * Gets the interval, in 200 millisecond ticks, between data receptions.
     * @return Positive integer value.
     */
    public synchronized int getCognitsInterval() {
        return cognitsInterval;
    }

    /**
     * @return Integer value greater than or equal to zero.
     */
    synchronized int getSourceCountdown() {
        return sourceCountdown;
    }

    /**
     * Gets the interval, in 200 millisecond ticks, between data receptions.
     * @return Positive integer value.
     */
    public synchronized int getSourceInterval() {
        return sourceInterval;
    }

    protected abstract void imageProcessed(final Cam src, final int imgMod,
            final byte[] srcBytes, final NexusCognit[] cognits,
            final NexusCognitionParams cp, final XmlMsgBuilder cognitsXml);

    synchronized boolean isDueForCognits() {
        return cognitsEnabled && (cognitsCountdown == 0);
    }

    synchronized boolean isDueForSource() {
        return sourceEnabled && (sourceCountdown == 0);
    }

    /* Both intervals must be positive. */
    public synchronized void reinit(final boolean wantSource,
            final int sourceInterval, final boolean wantCognits,
            final int cognitsInterval, final boolean wantCognitsXml) {
        // Positive intervals are required because resyncAdapter uses them as moduli and fireEvent
        // restarts countdowns from them.
        if ((sourceInterval <= 0) || (cognitsInterval <= 0)) {
            throw new IllegalArgumentException("Interval must be positive.");
        }
        this.sourceEnabled = wantSource;
        this.cognitsEnabled = wantCognits;
        this.cognitsXmlEnabled = wantCognitsXml;
        this.sourceInterval = sourceInterval;
        this.cognitsInterval = cognitsInterval;
        // A countdown of 1 makes both kinds due after the first tick. addCamAdapter's resync may
        // replace these values.
        sourceCountdown = 1;
        cognitsCountdown = 1;
    }

    synchronized void setCognitsCountdown(final int countdown) {
        cognitsCountdown = countdown;
    }

    synchronized void setSourceCountdown(final int countdown) {
        sourceCountdown = countdown;
    }

    /**
     * Determines if this CamAdapter wants to receive cognits (array).
     * <p>
     * This method is synchronized on this instance.
     * @return True if this CamAdapter wants to receive cognits. False if not.
     * @see CamAdapter#wantsCognitsXml()
     * @see CamAdapter#wantsSource()
     */
    public synchronized boolean wantsCognits() {
        return cognitsEnabled;
    }

    /**
     * Determines if this object wants to get its cognits as a pre-built
     *   XmlMsgBuilder.
     * @return The wantCognitsXml flag this adapter was initialized with.
     */
    public synchronized boolean wantsCognitsXml() {
        return cognitsXmlEnabled;
    }

    /**
     * Determines if this CamAdapter wants to receive source image byte
     *   data.
     * <p>
     * This method is synchronized on this instance.
     * @return True if this CamAdapter wants to receive source image byte
     *   data. False if not.
     */
    public synchronized boolean wantsSource() {
        return sourceEnabled;
    }
}
