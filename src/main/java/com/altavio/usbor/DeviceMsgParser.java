/*
 * Parses XML messages received from the device and routes their contents to the owning usbor and
 * its pods. Each parse call points the reader at the new buffer, reads a msg element with an
 * optional id, and dispatches on its first inner element. Identify messages build the Pod array
 * that is cached and later indexed by pod id for command, property and sensor heartbeats. Ok and
 * error replies resolve the pending chat with the same msg id, and heartbeats are copied and
 * relayed. While the usbor is initializing, only identify, ok and error elements are handled.
 */
package com.altavio.usbor;

import com.altavio.internal.ParseError;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxList_cp;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.Token;
import com.altavio.internal.xml.AbstractXmlParser;
import com.altavio.internal.xml.XmlChat;
import com.altavio.internal.xml.XmlLits;

//NON-API
//
/** XML pull parser used for parsing device messages.
 */
class DeviceMsgParser extends AbstractXmlParser
{
	/**
	 * Receives everything parsed here: firmware, config and identity data, pending-chat lookups by
	 * msg id, relayed heartbeats, and the initializing flag that gates dispatch.
	 */
	private final NxsUsbor	usbor;
	/**
	 * The same reader is handed to the superclass, so swapping its buffer in parse changes what
	 * the inherited parse methods read.
	 */
	private final AsciiReader reader;

	/**
	 * Replaced by each identify message that passes validation and indexed by pod id minus one; it
	 * is null until the first such message.
	 */
	private Pod[] cachedPodList = null;

	/**
	 * Older timestamp tag; only parseUsborIdentify accepts and skips it.
	 */
	private static final Token TAG_OldUsborTime = new Token("tim"); // old style timestamps

	/**
	 * Creates a new parser.
	 */
	private DeviceMsgParser(AsciiReader inReader, NxsUsbor theUsbor)
	{
		super(inReader);

		this.reader = inReader;
		this.usbor = theUsbor;

		// Device messages are parsed without escape processing.
		this.setEscapesEnabled(false);
	}

	/**
	 * Creates a new parser.
	 */
	DeviceMsgParser(NxsUsbor theUsbor)
	{
		this(new AsciiReader(), theUsbor);
	}

	/**
	 * Parses a message received from the device.
	 */
    void parse(byte[] msg, int msgLen)
            throws RbxIOException, RbxParseException
    {
    	// Each call starts a new message: the reader gets the new buffer and the lexer is reset
    	// before any element is read.
    	reader.setNewBuffer(msg);
        lexer.reset();

    	parseDemandBeginOpenElem(XmlLits.TAG_msg);
    	// The id is optional and is only used by the ok and error handlers to find the pending
    	// chat.
    	int iMsgId = parseGetOptionalAttrInt(XmlLits.ATTR_id);
    	parseDemandEndOpenElem();

    	// Null means the msg element closed with no inner element, so there is nothing to handle.
    	Token elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_msg);
    	if (elemTag == null)
    	{
			return;
    	}

    	//while usbor is in the process of initing, only a subset of messages are part of that process.
    	// skip processing of messages that are not part of init process.
		if (usbor.isInitializing() &&
			!elemTag.matches(XmlLits.TAG_identifyUsbor) &&
			!elemTag.matches(XmlLits.TAG_ok) &&
			!elemTag.matches(XmlLits.TAG_error) )
				return;
			
        //check for tags and delegate to appropriate functions
		boolean finishParsing = true;
		// Each handler returns whether the closing msg tag must still be demanded: true for
		// command heartbeats and identify, false for ok, error and both relays.
		if (elemTag.matches(XmlLits.TAG_commandHeartbeat))
		{
			finishParsing = parsePodStatus();
		}
		else if (elemTag.matches(XmlLits.TAG_propertyHeartbeat) || elemTag.matches(XmlLits.TAG_sensorHeartbeat))
		{
			finishParsing = relayPropertyHeartbeat(msg, msgLen);
		}
		else if (elemTag.matches(XmlLits.TAG_usborHeartbeat))
		{
			finishParsing = relayUsborHeartbeat(msg, msgLen);
		}        
		else if (elemTag.matches(XmlLits.TAG_ok))
		{
		    finishParsing = parseOk(iMsgId);
		}
		else if (elemTag.matches(XmlLits.TAG_error))
		{
		    finishParsing = parseError(iMsgId);
		}
		else if (elemTag.matches(XmlLits.TAG_identifyUsbor))
		{
		    finishParsing = parseUsborIdentify();
		}
		else
	    {
	       	// Any other element raises XML_UNEXPECTED_ELEMENT.
	       	throwError(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
	    }
		
//if the handler asked for it, parse out the closing msg tag.
		if (finishParsing)
			parseDemandCloseElem(XmlLits.TAG_msg);           
    }

	private void parseCalibration(int[] calibValues, String firmVer)
		throws RbxIOException, RbxParseException
	{
		 parseDemandEndOpenElem();

		int numVals;
		if (firmVer.equals("00.00.04.00"))
		{
			numVals = 32;
		}
		else
		{
			numVals = 34;
		}
		
		for (int ii = 0; ii < numVals; ++ii)
		{
			// Valid calibration values are from 0 - 255, inclusive.
			calibValues[ii] = parseDemandIntBounded(0, 255);
		}

		parseDemandCloseElem(XmlLits.TAG_calibration);
	}

	private int parseDemandPodId()
		throws RbxIOException, RbxParseException
	{
		int pid = parseDemandAttrInt(XmlLits.ATTR_podId);
        // Pod ids are 1-based: with 2 cached pods, ids 1 and 2 pass while 0 or 3 raise
        // INVALID_POD_ID. This depends on cachedPodList having been set by an earlier identify.
        if (pid < 1 || pid > cachedPodList.length)
       		throwError(ParseError.INVALID_POD_ID);
        return pid;
	}

    private Digout parseDigout()
        throws RbxIOException, RbxParseException
    {
        int id = parseDemandAttrInt(XmlLits.ATTR_id);
        // Digout ids must be 1..32.
        if (id < 1 || id > 32)
        	throwError(ParseError.INVALID_DIGOUT_ID);

        parseDemandEndOpenElem();

		// Type, port and cfgFlags must appear in this order.
		int type = parseDemandElemInt(XmlLits.TAG_type);
        int port = parseDemandElemInt(XmlLits.TAG_port);
        int cfgFlags = parseDemandElemInt(XmlLits.TAG_cfgFlags);

        parseDemandCloseElem(XmlLits.TAG_digout);
        return new Digout(id, port, cfgFlags);
    }

	private boolean parseError(int msgId)
		throws RbxIOException, RbxParseException
	{
		// Only the msg position and error code are required; the script position and token may be
		// absent.
		int iScriptPos = parseGetOptionalAttrInt(XmlLits.ATTR_errorScriptPos);
		int msgPos = parseDemandAttrInt(XmlLits.ATTR_errorMsgPos);
		int code = parseDemandAttrInt(XmlLits.ATTR_errorCode);
		String sErrToken = parseGetOptionalAttrStr(XmlLits.ATTR_errorToken);

		//<error/>
		parseDemandEndEmptyElem();

		// Notify the original, pending chat of the error.

		// Get the pending chat entry for this msg id, if any.
		XmlChat chat = usbor.removePendingChat(msgId);
		// If no pending chat has this msg id, the error is dropped.
		if (chat != null)
		{
			// Notify chat of the error we got.
			chat.error(code, msgPos, iScriptPos, sErrToken);
		}

		// The error element was closed as empty, so parse does not demand the msg close tag.
		return false;
	}

	/**
	 * Closes the empty ok element, removes the pending chat for this msg id, and signals success
	 * if one was found.
	 */
	private boolean parseOk(int msgId)
		throws RbxIOException, RbxParseException
	{
		//<ok/>
        parseDemandEndEmptyElem();

		// Get the pending chat entry for this msg id, if any.
		XmlChat chat = usbor.removePendingChat(msgId);
		if (chat != null)
		{
			// Notify chat that the message succeeded.
			chat.ok();
		}

		return false;
	}

    /**
     * Reads the declared servo, digout and sensor counts, then child elements in any order until
     * the pod closes, skipping timestamps. The counts are checked against the parsed totals.
     */
    private Pod parsePod()
        throws RbxIOException, RbxParseException
    {
        RbxList_cp servoList = new RbxList_cp();
        RbxList_cp digoutList = new RbxList_cp();
        RbxList_cp sensorList = new RbxList_cp();

        int pid = parseDemandAttrInt(XmlLits.ATTR_podId);
        parseDemandEndOpenElem();

        int numServos = parseDemandElemInt(XmlLits.TAG_numServos);
        int numDigouts = parseDemandElemInt(XmlLits.TAG_numDigouts);
        int numSensors = parseDemandElemInt(XmlLits.TAG_numSensors);
		for (;;)
		{
			Token elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_pod);
			if (elemTag == null)
				break;

			if (elemTag.matches(XmlLits.TAG_servo))
			{
				Servo srv = parseServo();
				servoList.add(srv);
			}
			else if (elemTag.matches(XmlLits.TAG_digout))
			{
				Digout dig = parseDigout();
				digoutList.add(dig);
			}
			else if (elemTag.matches(XmlLits.TAG_sensor))
			{
				Sensor sns = parseSensor();
				sensorList.add(sns);
			}
			else if (elemTag.matches(XmlLits.TAG_usborTime)) // ignore timestamp
			{
				parseDemandEndOpenElem();
				parseDemandInt();
				parseDemandCloseElem(XmlLits.TAG_usborTime);
			}
			else
			{
				throwError(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
			}
		}

		Servo[] servos = new Servo[servoList.size()];
		servoList.copyInto(servos);

		Digout[] digouts = new Digout[digoutList.size()];
		digoutList.copyInto(digouts);

		Sensor[] sensors = new Sensor[sensorList.size()];
		sensorList.copyInto(sensors);

		// For example, numServos 2 with only one servo element parsed raises INCOMPLETE_IDENTIFY.
		if ((numServos != servos.length) ||
			(numDigouts != digouts.length) ||
			(numSensors != sensors.length))
		{
			throwError(ParseError.INCOMPLETE_IDENTIFY);
		}

		return new Pod(usbor, pid, servos, digouts, sensors);
    }

    /**
     * Reads pod id, action id and value, free and time in a fixed order, then updates the cached
     * pod at index rid-1.
     */
    private boolean parsePodStatus()
        throws RbxIOException, RbxParseException
    {
        //start reading required fields
        int rid = parseDemandPodId();
        parseDemandEndOpenElem();

        parseDemandBeginOpenElem(XmlLits.TAG_action);
		int cid = parseDemandAttrInt(XmlLits.ATTR_id);
        parseDemandEndOpenElem();
        int action=parseDemandInt();
        parseDemandCloseElem(XmlLits.TAG_action);

        int free=parseDemandElemInt(XmlLits.TAG_free);
        int sysclk=parseDemandElemInt(XmlLits.TAG_usborTime);

        parseDemandCloseElem(XmlLits.TAG_commandHeartbeat);

        //update data in pod based on values in action tag, common tag (free, tim)
        cachedPodList[rid-1].updateDevStatus(action, cid, free, sysclk);
        
        return true;
    }

    private Sensor parseSensor()
        throws RbxIOException, RbxParseException
    {
        int id = parseDemandAttrInt(XmlLits.ATTR_id);
        // Sensor ids must be 1..48.
        if (id < 1 || id > 48)
        	throwError(ParseError.INVALID_SENSOR_ID, String.valueOf(id));

        parseDemandEndOpenElem();

        int type = parseDemandElemInt(XmlLits.TAG_type);
        int port = parseDemandElemInt(XmlLits.TAG_port);
        // pmax and mlo both set maxLow, and pmin and mhi both set minHigh; when a message has
        // several, the later element wins.
        int maxLow = 1; // default when not given in the message
        int minHigh = 1; // default when not given in the message

        for (;;)
        {
        	Token elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_sensor);
        	if (elemTag == null)
        		break;

        	if (elemTag.matches("pmax"))
        	{
        		parseDemandEndOpenElem();
        		maxLow = parseDemandInt();
        		parseDemandCloseElem(new Token("pmax"));
        	}
        	else if (elemTag.matches("pmin"))
        	{
        		parseDemandEndOpenElem();
        		minHigh = parseDemandInt();
        		parseDemandCloseElem(new Token("pmin"));
			}
			else if (elemTag.matches("mlo"))
			{
				parseDemandEndOpenElem();
				maxLow = parseDemandInt();
				parseDemandCloseElem(new Token("mlo"));
			}
			else if (elemTag.matches("mhi"))
			{
				parseDemandEndOpenElem();
				minHigh = parseDemandInt();
				parseDemandCloseElem(new Token("mhi"));
			}
        	else
        	{
                // skip any other integer element
                Token openTag = (Token) elemTag.clone();
                parseDemandEndOpenElem();
                parseDemandInt();
                parseDemandCloseElem(openTag);
        	}
       	}

		Sensor sns = null;

		// ADC sensors ignore the limits; quad sensors take both. Any other type raises
		// INVALID_SENSOR_TYPE.
		if (type == DeviceDefs.PART_TYPE_8SENSOR)
		{
			sns = new AdcSensor(id, port);
		}
		else if (type == DeviceDefs.PART_TYPE_QSENSOR)
		{
			sns = new QuadSensor(id, port, maxLow, minHigh);
		}
		else 
		{
			throwError(ParseError.INVALID_SENSOR_TYPE, String.valueOf(type));
		}

       	return sns;
	}

    private Servo parseServo()
        throws RbxIOException, RbxParseException
    {
        int sid = parseDemandAttrInt(XmlLits.ATTR_id);
        // Servo ids must be 1..32.
        if (sid < 1 || sid > 32)
        	throwError(ParseError.INVALID_SERVO_ID);

        parseDemandEndOpenElem();

        // The six elements must appear in this fixed order.
        int type = parseDemandElemInt(XmlLits.TAG_type);
        int port = parseDemandElemInt(XmlLits.TAG_port);
        int cfgFlags = parseDemandElemInt(XmlLits.TAG_cfgFlags);
        int ramFlags = parseDemandElemInt(XmlLits.TAG_ramFlags);
        int physMin = parseDemandElemInt(XmlLits.TAG_physMinpos);
        int physMax = parseDemandElemInt(XmlLits.TAG_physMaxpos);

        parseDemandCloseElem(XmlLits.TAG_servo);
        return new Servo(type, sid, port, cfgFlags, ramFlags,
                            physMin, physMax);
    }

    private boolean parseUsborIdentify()
            throws RbxIOException, RbxParseException
    {
            parseDemandEndOpenElem();

            String firmVer = parseDemandElemStr(XmlLits.TAG_firmVersion);
            // The firmware version and config are reported to the usbor before the pods are
            // parsed, so they reach it even if a later check fails.
            usbor.firmVersionReceived(firmVer);

            String configName = parseDemandElemStr(XmlLits.TAG_configName);
            int configId = parseDemandElemInt(XmlLits.TAG_configId);
            usbor.configInfoReceived(configName, configId);

            int numPods = parseDemandElemInt(XmlLits.TAG_numPods);

            RbxList_cp podList = new RbxList_cp();
            int[] calibValues = null;

            for (;;)
            {
                    Token elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_identifyUsbor);
                    if (elemTag == null)
                            break;

                    if (elemTag.matches(XmlLits.TAG_pod))
                    {
                            Pod pod = parsePod();
                            podList.add(pod);
                    }
                    else if (elemTag.matches(XmlLits.TAG_calibration))
                    {
                            // A fresh 34-slot array is allocated for each calibration element, so
                            // a second one replaces the first.
                            calibValues = new int[34];
                            parseCalibration(calibValues, firmVer);
                    }
                    else if (elemTag.matches(XmlLits.TAG_usborTime)) // Ignore timestamp
                    {
                        parseDemandEndOpenElem();
                        parseDemandInt();
                        parseDemandCloseElem(XmlLits.TAG_usborTime);
                    }
                    else if (elemTag.matches(TAG_OldUsborTime)) // old style timestamps
                    {
                        parseDemandEndOpenElem();
                        parseDemandInt();
                        parseDemandCloseElem(TAG_OldUsborTime);
                    }
                    else
                    {
                        throwError(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
                    }
            }

            // For example, numPods 3 with two pod elements parsed raises INCOMPLETE_IDENTIFY with
            // both counts in the message.
            if (numPods != podList.size())
                    throwError(ParseError.INCOMPLETE_IDENTIFY,
                                    "Expected pods: " + numPods + " Actual pods: " + podList.size());

            if (calibValues == null)
                    throwError(ParseError.INCOMPLETE_IDENTIFY,
                                    "Calibration values missing");

            Pod[] pods = new Pod[podList.size()];
            podList.copyInto(pods);
            // The cache is replaced only after both checks pass, so a failed identify leaves the
            // previous pod list in place.
            cachedPodList = pods;

            usbor.identityReceived(pods, calibValues);
            return true;
    }

	/**
	 * Handles property and sensor heartbeats.
	 */
	private boolean relayPropertyHeartbeat(byte[] hb, int hbLen)
		throws RbxIOException, RbxParseException
	{
		//pull pod id, to determine which pod will process this heartbeat.
		int rid = parseDemandPodId();
		parseDemandEndOpenElem();

		// The pod id picks the pod that relays the heartbeat. Only the first hbLen bytes are
		// copied, into an array of exactly that length.
		Pod pod = cachedPodList[rid-1];
		if (pod.canRelay())
		{
			byte[] hbCopy = new byte[hbLen];
			System.arraycopy(hb, 0, hbCopy, 0, hbLen);
			pod.relayHeartbeat(hbCopy);
		}

		// The rest of the message is not parsed, so parse does not demand the msg close tag.
		return false;
	}

	/** Handles USBOR heartbeats. */
	private boolean relayUsborHeartbeat(byte[] hb, int hbLen)
		throws RbxIOException, RbxParseException
	{
		// Relays a copy of the first hbLen bytes only if the usbor allows relaying; the message
		// body is not parsed further.
		if (usbor.canRelay())
		{
			byte[] hbCopy = new byte[hbLen];
			System.arraycopy(hb, 0, hbCopy, 0, hbLen);
			usbor.relayUsborHeartbeat(hbCopy);
		}

		return false;
	}
}
