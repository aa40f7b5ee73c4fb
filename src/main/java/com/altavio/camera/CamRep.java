/*
 * Connects one remote peer to a camera: a parser thread reads XML messages from the lexer, and
 * replies, errors and vision heartbeats go out through the crier. startup registers with the
 * camera and starts the crier and then the parser. Subscribe and unsubscribe messages switch the
 * inner CamImageHandler on and off as a camera adapter, and its imageProcessed callback turns each
 * processed frame into a heartbeat carrying cognits, the raw RGB image, or both.
 * CamImageHandler.prevCpMod is shared between the two threads: it records the params mod last
 * sent, so cognition params go out only when they change. Camera errors, stream errors, a peer
 * sign-off and shutdown all end in shutdownInternal.
 */
package com.altavio.camera;

import com.altavio.internal.CamException;
import com.altavio.internal.DefaultCrier;
import com.altavio.internal.Invalidatable;
import com.altavio.internal.Lexer;
import com.altavio.internal.Log;
import com.altavio.internal.MovingAvg;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxOutputStream;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Rep;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.Token;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.AbstractXmlParser;
import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.nexway.Cognit;
import com.altavio.vision.NexusCognit;
import com.altavio.vision.NexusCognitionParams;

import static com.altavio.internal.ParseError.OUT_OF_RANGE_NUMBER;
import static com.altavio.internal.ParseError.XML_UNEXPECTED_ELEMENT;
import static com.altavio.internal.ParseError.XML_UNKNOWN_ATTRIBUTE_VALUE;
import static com.altavio.internal.xml.XmlLits.*;

public class CamRep implements Rep, Invalidatable
{
    /**
     * Round-trip times taken from pong replies; parsePong adds only positive samples.
     */
    final private MovingAvg avgPingTime = new MovingAvg();
    /**
     * One adapter per rep; the camera holds it only while at least one stream is subscribed.
     */
    final private CamImageHandler camImageHandler = new CamImageHandler();
    final private Cam camera;
    final private DefaultCrier crier;
    final private String name;
    final private String nexwayLoc;
    private final CamRepParser parser;
    final private String repName;
    final private WorkerState repState = new WorkerState();
    /**
     * Reused for every heartbeat and touched only on the camera callback thread through cryVhb;
     * parser replies use the parser's own msgBuilder instead.
     */
    final private XmlMsgBuilder vhbMsgBuilder = new XmlMsgBuilder();

    public CamRep(String repName, String nexwayLocation, Lexer lexer,
	    RbxOutputStream outStream, Cam theCam) {
	camera = theCam;
	this.repName = repName;
	this.nexwayLoc = nexwayLocation;
	// name also ends up in the crier's and the parser thread's names, so log traces from both
	// threads can be matched to this rep.
	name = "Cam Rep for " + repName + " @ " + nexwayLocation;
	crier = new DefaultCrier(this, outStream, "Altavio-CamRepCrier:" + name);
	parser = new CamRepParser(lexer);
    }

    /**
     * Writes the params in a fixed element order. The boolean is written as the text "true" or
     * "false", which is the form parseSetCognitionParams reads back with equalsIgnoreCase.
     */
    static void buildCognitionParamsXml(XmlMsgBuilder msg, NexusCognitionParams vp)
    {
	msg.openElem(TAG_cognitionParams)
	.elemStr(TAG_brightObjects, vp.getBrightObjects() ? "true" : "false")
	.elemFloat(TAG_thresholdGain, vp.getThresholdGain())
	.elemFloat(TAG_redGain, vp.getRedGain())
	.elemFloat(TAG_greenGain, vp.getGreenGain())
	.elemFloat(TAG_blueGain, vp.getBlueGain())
	.elemInt(TAG_bgPolyOrder, vp.getBgPolyOrder())
	.elemInt(TAG_minBlobPixels, vp.getMinBlobPixels())
	.elemInt(TAG_maxBlobPixels, vp.getMaxBlobPixels())
	.elemFloat(TAG_minBlobRatio, vp.getMinBlobRatio())
	.elemInt(TAG_maxFits, vp.getMaxFits())
	.elemInt(TAG_fitDisplayGain, vp.getFitDisplayGain())
	.closeElem(TAG_cognitionParams);
    }

    /**
     * Writes the cognit count and then one cognit element per entry, holding its bounds, centre,
     * area, angle, alpha, beta, a display colour, its fits and a run-length form of its
     * segmentation image.
     */
    static void buildCognitsXml(XmlMsgBuilder msg, NexusCognit cognits[],
	    NexusCognitionParams cp)
    {
	msg.elemInt(TAG_numCognits, cognits.length);
	for (int i = 0; i < cognits.length; ++i)
	{
	    NexusCognit cog = cognits[i];
	    Cognit.Fit[] fits = cog.getFitListArray();
	    // With no fits the colour is the fixed 0x00FFFFFF; otherwise it comes from the first fit's
	    // error scaled through the params' display colour rule.
	    int cogColor = fits.length == 0 ? 0x00FFFFFF
		: cp.computeFitDisplayColor(fits[0].getError());
	    byte[] img = cognits[i].getSegImageArray();
	    msg.openElem(TAG_cognit)
	    .elemFloat(TAG_minX, cog.getMinX())
	    .elemFloat(TAG_maxX, cog.getMaxX())
	    .elemFloat(TAG_minY, cog.getMinY())
	    .elemFloat(TAG_maxY, cog.getMaxY())
	    .elemFloat(TAG_cenX, cog.getCenX())
	    .elemFloat(TAG_cenY, cog.getCenY())
	    .elemFloat(TAG_area, cog.getArea())
	    .elemFloat(TAG_angle, cog.getAngle())
	    .elemFloat(TAG_alpha, cog.getAlpha())
	    .elemFloat(TAG_beta, cog.getBeta())
	    .elemInt(TAG_recogColor, cogColor);
	    for (int j = 0; j < fits.length; ++j)
	    {
		Cognit.Fit fit = fits[j];
		msg.beginOpenElem(TAG_fit)
		.attrStr(ATTR_name, fit.getName())
		.attrFloat(ATTR_error, fit.getError())
		.endEmptyElem();
	    }
	    // Each non-zero run is written as the pair "zeros-before length". Only the zero or
	    // non-zero state of a byte is kept, and trailing zeros are dropped. For example, bytes
	    // {0,0,5,7,0,3} produce "2 2 1 1 ": two zeros and then a run of two, then one zero and a
	    // run of one.
	    msg.openElem(TAG_segImage);
	    int pos = 0, nblack = 0;
	    while (pos != img.length)
	    {
		if (img[pos] != 0)
		{
		    // startPos marks the first non-zero byte. The inner loop stops at the first zero or at
		    // the end of the array, so pos - startPos is the run length.
		    int startPos = pos++;
		    while (pos != img.length && img[pos] != 0)
		    {
			++pos;
		    }
		    msg.pcData(nblack).pcData(" ")
		    .pcData(pos - startPos).pcData(" ");
		    // The zero count restarts after each run, so every pair counts only the zeros since
		    // the previous run.
		    nblack = 0;
		}
		else
		{
		    ++pos;
		    ++nblack;
		}
	    }
	    msg.closeElem(TAG_segImage)
	    .closeElem(TAG_cognit);
	}
    }

    private boolean cry(XmlMsgBuilder xmb)
    {
	return cry(xmb, false);
    }

    /**
     * Sends through the crier. The boolean result is what imageProcessed treats as "discarded".
     */
    private boolean cry(XmlMsgBuilder xmb, boolean discardable)
    {
	return crier.cry(xmb, discardable);
    }

    public boolean cry(byte[][] data, boolean discardable)
    {
	return crier.cry(data, discardable);
    }

    /**
     * Sends a full heartbeat with dimensions, image mod and the current cognition params, even
     * when nothing is subscribed. It is used to answer refreshCam.
     */
    private void cryRefresh()
    {
	XmlMsgBuilder msg = new XmlMsgBuilder();
	int imgMod;

	// If the image mod changes while the dimensions and params are being read, the message is
	// built again. The final message then describes a single image mod.
	do
	{
	    imgMod = camera.getImageMod();
	    int imgWidth;
            int imgHeight;

            try
            {
	        imgWidth = camera.getImageWidth();
	        imgHeight = camera.getImageHeight();
	    }
	    catch (CamException ex)
	    {
	        // When the camera cannot report its size, the refresh still goes out with a width and
	        // height of 0.
	        imgWidth = 0;
	        imgHeight = 0;
	    }

	    msg.openMsg()
	    .beginOpenElem(TAG_visionHeartbeat)
	    .attrInt(ATTR_width, imgWidth)
	    .attrInt(ATTR_height, imgHeight)
	    .attrInt(ATTR_imageMod, imgMod)
	    .endOpenElem();
	    buildCognitionParamsXml(msg, camera.getVisionParams());
	    msg.closeElem(TAG_visionHeartbeat)
	    .closeMsg();
	}
	while (imgMod != camera.getImageMod());
	cry(msg, false);
    }

    /**
     * Builds one heartbeat for a processed frame. Cognits are added only if they are subscribed
     * and present, and source bytes only if they are subscribed and present. Params are included
     * only when their mod differs from the last one sent.
     */
    private boolean cryVhb(int imgMod, byte srcBytes[],
	    NexusCognit cognits[], NexusCognitionParams vp,
	    XmlMsgBuilder cognitsXml)
    {
	int imgWidth;
	int imgHeight;

	try
	{
	    imgWidth = camera.getImageWidth();
	    imgHeight = camera.getImageHeight();
	}
	catch(CamException ex)
	{
	    //Report as discarded, so the cognition params get sent again next time.
	    return true;
	}

	XmlMsgBuilder msg = vhbMsgBuilder
	.openMsg()
	.beginOpenElem(TAG_visionHeartbeat)
	.attrInt(ATTR_width, imgWidth)
	.attrInt(ATTR_height, imgHeight)
	.attrInt(ATTR_imageMod, imgMod)
	.endOpenElem();
	if (camImageHandler.wantsCognits() && cognits != null)
	{
	    // For example, a previous mod of 3 and a current mod of 4 put the params into this
	    // heartbeat. When both are 4, only the cognits are added.
	    if (camImageHandler.getPrevCpMod() != vp.getMod())
	    {
		buildCognitionParamsXml(msg, vp);
	    }
	    msg.append(cognitsXml);
	}
	if (camImageHandler.wantsSource() && srcBytes != null)
	{
	    // The raw image is not XML text, so the message goes out in three byte parts: the UTF-8
	    // header up to the opening binary element, the source bytes untouched, and the UTF-8
	    // closing tags.
	    msg.openElem(TAG_rgb24ImageBinary);
	    {
		byte[][] msgParts = new byte[3][];
		msgParts[0] = crier.encodeUtf8(msg);
		msgParts[1] = srcBytes;
		// The builder is cleared only after the header has been encoded, so it can be reused for
		// the trailer.
		msg.clear();
		msg.closeElem(TAG_rgb24ImageBinary)
		.closeElem(TAG_visionHeartbeat)
		.closeMsg();
		msgParts[2] = crier.encodeUtf8(msg);
		// The heartbeat is marked discardable, so the crier may drop it; the result then tells
		// imageProcessed not to record the params mod.
		return cry(msgParts, true);
	    }
	}
	else
	{
	    msg.closeElem(TAG_visionHeartbeat)
	    .closeMsg();
	}
	return cry(msg, true);
    }

    @Override
    public void finalize()
    {
	// Goes through the same setDying gate as any other shutdown.
	shutdown();
    }

    public String getName()
    {
	return name;
    }

    /**
     * Entry point for the crier, the adapter and the parser to end this rep on error or sign-off.
     */
    public void invalidate(String causeStr, Exception causeEx)
    {
	shutdownInternal(causeStr, causeEx);
    }

    public boolean isAlive()
    {
	return repState.isAlive();
    }

    public void shutdown()
    {
	shutdownInternal("External shutdown.", null);
    }

    /**
     * The body runs only when repState.setDying returns true. Teardown order: detach from the
     * camera first so no further image callbacks arrive, then stop the crier and the parser, and
     * only then mark the rep dead.
     */
    private void shutdownInternal(String causeStr, Exception causeEx)
    {
        if (repState.setDying(causeStr, causeEx))
        {
            Log.get().trace(this, "shutdownInternal", causeStr);
            camera.unregisterRep(this);
            camera.removeCamAdapter(camImageHandler);
            crier.shutdown(causeStr, causeEx);
            parser.shutdown();
            repState.setDead();
            Log.get().trace(this, "shutdownInternal", "end");
        }
    }

    /**
     * Holds the repState lock across the whole sequence, so the state moves from starting to
     * working only after the camera registration and both workers have started.
     */
    public void startup()
    {
        Log.get().trace(this, "startup", "begin");
        try
        {
            synchronized (repState)
            {
                repState.setStarting();
                camera.registerRep(this);
                crier.startup();
                parser.startup();
                repState.setWorking();
            }
        }
        catch (CamException ex)
        {
            // A CamException anywhere in the sequence turns into an invalidate, which runs the
            // normal teardown.
            invalidate("The Cam was shut down while Rep was connecting to it.", ex);
        }
        Log.get().trace(this, "startup", "end");
    }

    public String toString()
    {
	return name;
    }

/*----<CamAdapter Subclass>--------------------<CamAdapter Subclass>----------*/

    private class CamImageHandler extends CamAdapter
    {
	/**
	 * Mod of the last cognition params sent in a heartbeat that was not discarded. It is written
	 * on the camera callback thread and read by cryVhb, hence volatile.
	 */
	private volatile int prevCpMod = 0;

        /**
         * A camera failure detaches this adapter first and then ends the whole rep.
         */
        protected void exceptionOccurred(Cam cam, Exception ex)
        {
            cam.removeCamAdapter(this);
            invalidate("Cam error", ex);
        }

	private int getPrevCpMod()
	{
	    return prevCpMod;
	}

	/**
	 * Called by the camera for each processed frame. prevCpMod moves forward only when the
	 * heartbeat really went out; a discarded or failed send leaves it alone, so the params are
	 * tried again with the next frame.
	 */
	protected void imageProcessed(Cam cam, int imgMod,
		byte rgbBytes[], NexusCognit[] cognits, NexusCognitionParams cp,
		XmlMsgBuilder cognitsXml)
	{
	    boolean discarded = cryVhb(imgMod, rgbBytes, cognits, cp, cognitsXml);
	    if (cp != null && !discarded)
	    {
		prevCpMod = cp.getMod();
	    }
	}

	synchronized public void reinit(boolean wantSource, int sourceInterval,
	                                boolean wantCognits, int cognitsInterval)
	{
	    // When cognits switch from off to on, prevCpMod is reset to 0, so the next heartbeat
	    // compares the params' mod against 0 instead of a value from an earlier subscription.
	    if (wantCognits && !wantsCognits())
	    {
	        prevCpMod = 0;
	    }

	    super.reinit(wantSource, sourceInterval, wantCognits,
                         cognitsInterval, true);
	}
    } //End of CamAdapter Subclass

/*----<Parser Subclass>---------------------<Parser Subclass>---------------*/

    private class CamRepParser extends AbstractXmlParser implements Runnable
    {
        /**
         * Shared by every reply the parser sends: identity, pong, ok and error messages.
         */
        final private XmlMsgBuilder msgBuilder = new XmlMsgBuilder();
        /**
         * Id of the message being parsed, echoed in its ok or error reply. It is set only when the
         * message carries an id attribute.
         */
        private int msgId;
        final private WorkerState psrState = new WorkerState();
        final private Thread_cp psrThread;

        CamRepParser(Lexer theLexer)
        {
            super(theLexer);
            psrThread = new Thread_cp(this, "Altavio-CamRepParser:" + name);
        }

        void parseIdentifyCam() throws RbxIOException, RbxParseException
        {
            parseDemandEndEmptyElem();
            camera.buildIdentityMsg(msgBuilder);
            cry(msgBuilder);
        }

        void parsePing() throws RbxIOException, RbxParseException
        {
            // The peer's timestamp is sent back unchanged in the pong, so the peer can compute the
            // round trip against its own clock.
            long pingTimeReceived = parseDemandAttrLong(ATTR_time);
            parseDemandEndEmptyElem();
            cry(msgBuilder.openMsg()
                          .beginOpenElem(TAG_pong)
                          .attrLong(ATTR_time, pingTimeReceived)
                          .endEmptyElem()
                          .closeMsg());
        }

        void parsePong() throws RbxIOException, RbxParseException
        {
            long pingTime = parseDemandAttrLong(ATTR_time);
            parseDemandEndEmptyElem();
            // The round trip is measured against this process's timestamp. A zero or negative
            // result, such as from a clock step, is not added to the average.
            long roundTripTime = RbxUtil.getTimestamp() - pingTime;
            if (roundTripTime > 0)
            {
                avgPingTime.add(roundTripTime);
            }
        }

        void parseRefreshCam() throws RbxIOException, RbxParseException
        {
            parseDemandEndEmptyElem();
            cryRefresh();
        }

        /**
         * Edits the params object returned by the camera, one child element at a time and in any
         * order, and hands it back with setVisionParameters after the closing tag. A tag not
         * listed here raises XML_UNEXPECTED_ELEMENT.
         */
        void parseSetCognitionParams()
	    throws RbxIOException, RbxParseException
	{
	    parseDemandEndOpenElem();
            Token elemTag = null;
	    NexusCognitionParams cogParams = camera.getVisionParams();

	    try
	    {
	    while ((elemTag = parseDemandInnerElemOrClose(TAG_setCognitionParams))
		    != null)
	    {
	        if (elemTag.matches(TAG_brightObjects))
	        {
	            parseDemandEndOpenElem();
		    // Any text other than "true", compared without regard to case, sets brightObjects to
		    // false.
		    boolean brightObjs = parseDemandPCDataStr().equalsIgnoreCase("true") ? true : false;
		    cogParams.setBrightObjects(brightObjs);
	            parseDemandCloseElem(TAG_brightObjects);
	        }
	        else if (elemTag.matches(TAG_thresholdGain))
	        {
	            parseDemandEndOpenElem();
	            cogParams.setThresholdGain(parseDemandPCDataFloat());
	            parseDemandCloseElem(TAG_thresholdGain);
	        }
	        else if (elemTag.matches(TAG_redGain))
	        {
	            parseDemandEndOpenElem();
	            cogParams.setRedGain(parseDemandPCDataFloat());
	            parseDemandCloseElem(TAG_redGain);
	        }
	        else if (elemTag.matches(TAG_greenGain))
	        {
	            parseDemandEndOpenElem();
	            cogParams.setGreenGain(parseDemandPCDataFloat());
	            parseDemandCloseElem(TAG_greenGain);
	        }
	        else if (elemTag.matches(TAG_blueGain))
	        {
	            parseDemandEndOpenElem();
	            cogParams.setBlueGain(parseDemandPCDataFloat());
	            parseDemandCloseElem(TAG_blueGain);
	        }
	        else if (elemTag.matches(TAG_bgPolyOrder))
	        {
	            parseDemandEndOpenElem();
	            cogParams.setBgPolyOrder(parseDemandPCDataInt());
	            parseDemandCloseElem(TAG_bgPolyOrder);
	        }
	        else if (elemTag.matches(TAG_minBlobPixels))
	        {
	            parseDemandEndOpenElem();
	            cogParams.setMinBlobPixels(parseDemandPCDataInt());
	            parseDemandCloseElem(TAG_minBlobPixels);
	        }
	        else if (elemTag.matches(TAG_maxBlobPixels))
	        {
	            parseDemandEndOpenElem();
	            cogParams.setMaxBlobPixels(parseDemandPCDataInt());
	            parseDemandCloseElem(TAG_maxBlobPixels);
	        }
	        else if (elemTag.matches(TAG_minBlobRatio))
	        {
	            parseDemandEndOpenElem();
	            cogParams.setMinBlobRatio(parseDemandPCDataFloat());
	            parseDemandCloseElem(TAG_minBlobRatio);
	        }
	        else if (elemTag.matches(TAG_radialBoundarySamples))
	        {
	            parseDemandEndOpenElem();
	            // The value is read and checked as an int so the element parses, but it is not
	            // stored.
	            parseDemandPCDataInt();
	            parseDemandCloseElem(TAG_radialBoundarySamples);
	        }
	        else if (elemTag.matches(TAG_fitDiscrim))
	        {
	            parseDemandEndOpenElem();
	            // Same as above: the value is parsed as a float and then dropped.
	            parseDemandPCDataFloat();
	            parseDemandCloseElem(TAG_fitDiscrim);
	        }
	        else if (elemTag.matches(TAG_maxFits))
	        {
	            parseDemandEndOpenElem();
	            cogParams.setMaxFits(parseDemandPCDataInt());
	            parseDemandCloseElem(TAG_maxFits);
	        }
		else if (elemTag.matches(TAG_fitDisplayGain))
		{
		    parseDemandEndOpenElem();
		    cogParams.setFitDisplayGain(parseDemandPCDataInt());
		    parseDemandCloseElem(TAG_fitDisplayGain);
		}
	        else
	        {
	            throw new RbxParseException(XML_UNEXPECTED_ELEMENT, elemTag);
	        }
	    }
	    }
	    catch (IllegalArgumentException ex)
	    {
	        // A setter refused the value just read, which the lexer's reused token elemTag now
	        // holds. The camera keeps its previous params.
	        throwError(OUT_OF_RANGE_NUMBER, elemTag);
	    }
	    camera.setVisionParameters(cogParams);
	}

	/**
	 * The peer's reason and optional extra reason go into the invalidate message; a missing reason
	 * reads "unknown".
	 */
	private void parseSignOff() throws RbxIOException, RbxParseException
	{
	    String reason = parseGetOptionalAttrStr(ATTR_reason);
	    String reasonEx = parseGetOptionalAttrStr(ATTR_reasonEx);
	    parseDemandEndEmptyElem();
	    String msg = "Connection closed by peer.\n Reason: ";
	    msg += reason != null ? reason : "unknown";
	    if (reasonEx != null)
	    {
		msg += "\n ReasonEx: " + reasonEx;
	    }
	    invalidate(msg, null);
	}

        /**
         * Adds to the current subscription instead of replacing it. A missing type or "all"
         * selects both streams; any other value besides "source" or "cognits" is an error.
         */
        void parseSubscribe() throws RbxIOException, RbxParseException, CamException
	{
	    boolean wantSrc = false;
	    boolean wantCog = false;
	    int interval;
	    String type = parseGetOptionalAttrStr(ATTR_type);

	    if (type == null || type.equalsIgnoreCase("all"))
	    {
	        wantSrc = true;
	        wantCog = true;
	    }
	    else if (type.equalsIgnoreCase("source"))
	    {
	        wantSrc = true;
	    }
	    else if (type.equalsIgnoreCase("cognits"))
	    {
	        wantCog = true;
	    }
	    else
	    {
	        throwError(XML_UNKNOWN_ATTRIBUTE_VALUE, type);
	    }
	    // A negative interval is replaced by CamAdapter.DEFAULT_TICK_INTERVAL. The interval
	    // applies only to the streams named in this request.
	    if ((interval = parseGetOptionalAttrInt(ATTR_interval)) < 0)
	    {
		interval = CamAdapter.DEFAULT_TICK_INTERVAL;
	    }
	    parseDemandEndEmptyElem();
	    {
                // A stream not named keeps its old interval, and the OR below keeps it on. For
                // example, source already on at 100 plus a cognits subscription at 50 gives source
                // at 100 and cognits at 50.
                int srcInt = wantSrc ? interval
                                     : camImageHandler.getSourceInterval();
                int cogInt = wantCog ? interval
		                     : camImageHandler.getCognitsInterval();
                wantSrc |= camImageHandler.wantsSource();
                wantCog |= camImageHandler.wantsCognits();
                camImageHandler.reinit(wantSrc, srcInt, wantCog, cogInt);
	    }
	    // The adapter is resynced before it is added, so it joins the camera with its new
	    // settings.
	    camera.resyncAdapter(camImageHandler);
	    camera.addCamAdapter(camImageHandler);
	}

	/**
	 * Turns off the named streams and keeps the intervals of any stream that stays on. The type
	 * values are the same as for subscribe.
	 */
	void parseUnsubscribe() throws RbxIOException, RbxParseException
	{
	    boolean wantSrc = camImageHandler.wantsSource();
	    boolean wantCog = camImageHandler.wantsCognits();
	    String type = parseGetOptionalAttrStr(ATTR_type);

	    if (type == null || type.equalsIgnoreCase("all"))
	    {
		wantSrc = false;
		wantCog = false;
	    }
	    else if (type.equalsIgnoreCase("source"))
	    {
		wantSrc = false;
	    }
	    else if (type.equalsIgnoreCase("cognits"))
	    {
		wantCog = false;
	    }
	    else
	    {
		throwError(XML_UNKNOWN_ATTRIBUTE_VALUE, type);
	    }
	    parseDemandEndEmptyElem();
	    {
	        int srcInt = camImageHandler.getSourceInterval();
	        int cogInt = camImageHandler.getCognitsInterval();
	        camImageHandler.reinit(wantSrc, srcInt, wantCog, cogInt);
	    }
	    camera.resyncAdapter(camImageHandler);
	    // With both streams off, the adapter is detached from the camera, so no further
	    // imageProcessed calls arrive.
	    if (!wantSrc && !wantCog)
	    {
	        camera.removeCamAdapter(camImageHandler);
	    }
	}

	/**
	 * Parser loop: reads one <msg> at a time and dispatches each inner element. If the message has
	 * an id, an ok reply follows its close tag, or an error reply if parsing fails. Stream and
	 * camera errors end the rep.
	 */
	public void run()
	{
	    Token tkn;
            boolean gotBeginOpenMsg = false;
            boolean sendResponse = false;


	    try
	    {
	        while (psrState.isAlive())
	        {
	            try
	            {
                        sendResponse = false;
                        // After error recovery the opening msg tag has already been consumed, so
                        // this step is skipped once.
                        if (!gotBeginOpenMsg)
                        {
                            lexer.mark();
                            parseDemandBeginOpenElem(TAG_msg);
                        }
                        gotBeginOpenMsg = false;

                        if (isNextToken(ATTR_id))
                        {
                            msgId = parseDemandAttrInt(ATTR_id);
                            // sendResponse is reset for each message, so messages without an id
                            // get neither an ok nor an error reply.
                            sendResponse = true;
                        }
	                parseDemandEndOpenElem();

                        while (psrState.isAlive())
                        {
                            tkn = parseDemandInnerElemOrClose(TAG_msg);
                            if (tkn == null) //end of message
                            {
                                break;
                            }

	                    if (tkn.matches(TAG_setCognitionParams))
	                    {
	                        parseSetCognitionParams();
	                    }
	                    else if (tkn.matches(TAG_subscribe))
	                    {
	                        parseSubscribe();
	                    }
	                    else if (tkn.matches(TAG_unsubscribe))
	                    {
	                        parseUnsubscribe();
	                    }
	                    else if (tkn.matches(TAG_refreshCam))
	                    {
	                        parseRefreshCam();
	                    }
	                    else if (tkn.matches(TAG_identifyCam))
	                    {
	                        parseIdentifyCam();
	                    }
	                    else if (tkn.matches(TAG_ping))
	                    {
	                        parsePing();
	                    }
	                    else if (tkn.matches(TAG_pong))
	                    {
	                        parsePong();
	                    }
	                    else if (tkn.matches(TAG_signOff))
	                    {
	                        parseSignOff();
	                    }
                            else
	                    {
	                        throwError(XML_UNEXPECTED_ELEMENT, tkn);
	                    }
	                }
                        if (sendResponse)
                        {
                            cry(msgBuilder.openMsg(msgId).emptyElem(TAG_ok).closeMsg());
                        }
	            }
	            catch (RbxParseException ex)
	            {
	                int code = ex.getParseError().getErrorCode();
	                int pos = ex.getPos();
	                String token = ex.getToken();
	                String errText = ex.getMessage();

                        if (sendResponse)
                        {
                            cry(msgBuilder.errorMsg(msgId, code, pos, token, errText));
                        }

                        // Recovery skips input up to each '<' and reads the token after it, until
                        // a msg tag or shutdown. Parsing then resumes inside that message.
                        do
                        {
                            if (!psrState.isAlive())
                            {
                                break;
                            }

                            lexer.dumpTilChar('<');
                            lexer.markPlusOne();
                            tkn = parseGetNextToken();
                        }
                        while (!tkn.matches(TAG_msg));

                        gotBeginOpenMsg = true;
	            }
	        }
	    }
	    catch (CamException ex)
	    {
	        invalidate("Cam error", ex);
	    }
	    catch (RbxIOException ex)
	    {
	        invalidate("Error reading from input stream", ex);
	    }
	}

	/**
	 * Runs once, gated by setDying. The input is closed after halt so a blocked read returns. The
	 * parser does not wait for itself when it is shut down from its own thread, as with signOff
	 * through invalidate; any other caller waits at most 500 ms.
	 */
	void shutdown()
        {
            if (psrState.setDying())
            {
                Log.get().trace(this, "shutdown", "begin");
                psrThread.halt();
                lexer.closeInput();
                try
                {
                    if (!psrThread.isCurrentThread())
                    {
                        psrThread.waitUntilHalted(500);
                    }
                }
                catch (InterruptedException ex)
                {
                    // If the wait is interrupted, Thread_cp.interruptCurrent is called before the
                    // state is marked dead.
                    Thread_cp.interruptCurrent();
                }
                psrState.setDead();
                Log.get().trace(this, "shutdown", "end");
            }
        }

	void startup()
        {
            Log.get().trace(this, "startup", "begin");
            // The thread starts under the psrState lock, and the state becomes working only after
            // start returns.
            synchronized (psrState)
            {
                psrState.setStarting();
                psrThread.start();
                psrState.setWorking();
            }
            Log.get().trace(this, "startup", "end");
        }

        /**
         * Adds a suffix to the rep's name so log traces can tell the parser thread from the rep.
         */
        public String toString()
        {
            return CamRep.this.toString() + "-Parser";
        }

    }
/*----</Parser Subclass>-------------------<Parser Subclass>-----------------*/
}
