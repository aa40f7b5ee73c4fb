/*
 * Defines the element and attribute names of the XML message protocol as Token constants, each
 * built once when the class loads and shared by every user. XmlMsgBuilder takes these constants
 * wherever it needs a name and writes their text into its buffer through Token.appendInto. Its
 * errorMsg method builds the error element from TAG_error and the ATTR_error* names. The TAG_
 * prefix marks element names and ATTR_ marks attribute names; a few pairs carry identical text,
 * which XML allows because element and attribute names never clash. Changing any text here changes
 * every message built with that constant.
 */
package com.altavio.internal.xml;

import com.altavio.internal.Token;

/**
 Container for some commonly used XML tags, attributes, and other literals.
 */
@SuppressWarnings("ClassNamingConvention")
public class XmlLits {
    //~ Static/instance fields ................................................................................................

    public final static Token TAG_msg = new Token("msg");
    /**
     * The builder appends this text unescaped, so each constant's text must remain a legal XML
     * name with no spaces, quotes, angle brackets or ampersands. The names from here down to
     * TAG_error are compact abbreviations, mostly three to five characters, which keeps each
     * message short. Match them exactly, since XML compares names case-sensitively.
     */
    public final static Token TAG_identifyUsbor = new Token("idUb");
    public final static Token TAG_scriptCmd = new Token("scrCd");
    public final static Token TAG_immCmd = new Token("immCd");
    public final static Token TAG_refreshUsbor = new Token("rfUb");
    public final static Token TAG_refreshPod = new Token("rfPd");
    /**
     * The three interval tags use lower-case hb (uhbi, shbi, phbi), while the heartbeat tags
     * further down use upper-case Hb (uHb, sHb, pHb). Because XML names are case-sensitive, the
     * two spellings stay distinct and must be kept exactly as written.
     */
    public final static Token TAG_usborHbInt = new Token("uhbi");
    public final static Token TAG_sensorHbInt = new Token("shbi");
    public final static Token TAG_propertyHbInt = new Token("phbi");
    public final static Token TAG_pause = new Token("pse");
    public final static Token TAG_unpause = new Token("upse");
    public final static Token TAG_stop = new Token("stp");
    public final static Token TAG_config = new Token("cfg");
    public final static Token TAG_calibration = new Token("clb");
    public final static Token ATTR_podId = new Token("podId");
    /**
     * XmlMsgBuilder.openMsg and closeMsg write the literal text msg and id themselves rather than
     * using TAG_msg and this constant. Editing either text here would therefore not change those
     * two methods, and the message wrapper would no longer match these constants.
     */
    public final static Token ATTR_id = new Token("id");
    /**
     * This is the only all-upper-case name in this group; a case-sensitive reader will not treat
     * ok or Ok as this tag.
     */
    public final static Token TAG_ok = new Token("OK");
    public final static Token TAG_usborHeartbeat = new Token("uHb");
    public final static Token TAG_propertyHeartbeat = new Token("pHb");
    public final static Token TAG_sensorHeartbeat = new Token("sHb");
    public final static Token TAG_commandHeartbeat = new Token("cHb");
    public final static Token TAG_usborTime = new Token("ubt");
    public final static Token TAG_pod = new Token("pod");
    public final static Token TAG_servo = new Token("srv");
    public final static Token TAG_digout = new Token("dig");
    public final static Token TAG_sensor = new Token("sns");
    public final static Token TAG_action = new Token("act");
    public final static Token TAG_free = new Token("fre");
    /**
     * TAG_pos through TAG_decel, together with TAG_physMinpos and TAG_physMaxpos below, are short
     * child element names. A value written with elemInt appears as text between the open and close
     * tags, for example elemInt(TAG_maxspd, 120) gives <mxsp>120</mxsp>.
     */
    public final static Token TAG_pos = new Token("pos");
    public final static Token TAG_minpos = new Token("mnps");
    public final static Token TAG_maxpos = new Token("mxps");
    public final static Token TAG_initpos = new Token("ntps");
    public final static Token TAG_p0pos = new Token("p0ps");
    public final static Token TAG_maxspd = new Token("mxsp");
    public final static Token TAG_accel = new Token("acl");
    public final static Token TAG_decel = new Token("dcl");
    public final static Token TAG_pinned = new Token("pin");
    public final static Token TAG_invert = new Token("inv");
    public final static Token TAG_power = new Token("pwr");
    public final static Token TAG_absi = new Token("absi");
    public final static Token TAG_vtmap = new Token("vtmp");
    public final static Token TAG_firmVersion = new Token("mver");
    public final static Token TAG_configName = new Token("cfnm");
    public final static Token TAG_configId = new Token("cfid");
    /**
     * These count tags are abbreviated. ATTR_numPods further down carries the longer text numPods,
     * so a pod count written as an element and one written as an attribute are spelled differently
     * in a message.
     */
    public final static Token TAG_numPods = new Token("npod");
    public final static Token TAG_numServos = new Token("nsrv");
    public final static Token TAG_numDigouts = new Token("ndig");
    public final static Token TAG_numSensors = new Token("nsns");
    public final static Token TAG_type = new Token("typ");
    public final static Token TAG_port = new Token("port");
    public final static Token TAG_ramFlags = new Token("rflg");
    public final static Token TAG_cfgFlags = new Token("cflg");
    public final static Token TAG_physMinpos = new Token("pmin");
    public final static Token TAG_physMaxpos = new Token("pmax");
    /**
     * XmlMsgBuilder.errorMsg writes this as an empty element that always carries ATTR_errorCode
     * and ATTR_errorMsgPos. It adds ATTR_errorToken and ATTR_errorMsg (errMsg, declared further
     * down) only when the matching string is non-empty, and it never writes ATTR_errorScriptPos.
     * ATTR_error below is a separate attribute with the text error, distinct from this element's
     * err.
     */
    public final static Token TAG_error = new Token("err");
    public final static Token ATTR_errorCode = new Token("ern");
    public final static Token ATTR_errorMsgPos = new Token("ermp");
    public final static Token ATTR_errorScriptPos = new Token("ersp");
    public final static Token ATTR_errorToken = new Token("ert");
    /**
     * From here the names are mostly spelled-out camel-case words such as openAck and
     * refreshNexus, with a few short exceptions such as nHb, pss, psx and vHb. Both styles follow
     * the same XML name rule.
     */
    public final static Token TAG_open = new Token("open");
    public final static Token TAG_openAck = new Token("openAck");
    public final static Token TAG_nexus = new Token("nexus");
    public final static Token ATTR_myName = new Token("myName");
    public final static Token TAG_identifyNexus = new Token("identifyNexus");
    public final static Token TAG_refreshNexus = new Token("refreshNexus");
    public final static Token TAG_nexusVersion = new Token("nexusVer");
    public final static Token TAG_rbxXmlVersion = new Token("rbxXmlVer");
    public final static Token TAG_nexusHeartbeat = new Token("nHb");
    public final static Token TAG_rep = new Token("rep");
    public final static Token TAG_repList = new Token("repList");
    public final static Token TAG_numReps = new Token("numReps");
    public final static Token ATTR_repName = new Token("repName");
    public final static Token TAG_usbor = new Token("usbor");
    public final static Token TAG_usborList = new Token("usborList");
    public final static Token TAG_numUsbor = new Token("numUsbor");
    public final static Token ATTR_usborName = new Token("usborName");
    public final static Token TAG_serialNum = new Token("serialNum");
    public final static Token ATTR_numPods = new Token("numPods");
    /**
     * These setter tags use their own spelled-out text (setNhbIntvl and so on) and share no text
     * with the abbreviated interval tags uhbi, shbi and phbi above, so the two sets are not
     * interchangeable.
     */
    public final static Token TAG_setNhbInterval = new Token("setNhbIntvl");
    public final static Token TAG_setPhbInterval = new Token("setPhbIntvl");
    public final static Token TAG_setShbInterval = new Token("setShbIntvl");
    public final static Token TAG_podScriptingState = new Token("pss");
    public final static Token TAG_podScriptingException = new Token("psx");
    public final static Token ATTR_scriptName = new Token("scriptName");
    public final static Token TAG_assignMainScript = new Token("assignMainScript");
    public final static Token TAG_runMainLines = new Token("runMainLines");
    public final static Token TAG_runMainMacro = new Token("runMainMacro");
    public final static Token TAG_runQuickScript = new Token("runQuickScript");
    public final static Token TAG_runTeachCommand = new Token("runTeachCmd");
    /**
     * TAG_quickScript and ATTR_quickScript hold the same text, as do TAG_name and ATTR_name
     * further down. Only their place in the markup, as an element or as an attribute, tells them
     * apart.
     */
    public final static Token TAG_mainScript = new Token("mainScript");
    public final static Token TAG_quickScript = new Token("quickScript");
    public final static Token TAG_currCmd = new Token("currCmd");
    public final static Token TAG_podCmdStart = new Token("podCmdStart");
    public final static Token TAG_podCmdFinish = new Token("podCmdFinish");
    public final static Token ATTR_podCmdMod = new Token("podCmdMod");
    public final static Token ATTR_quickScript = new Token("quickScript");
    public final static Token ATTR_scriptMod = new Token("scriptMod");
    public final static Token ATTR_startLine = new Token("startLine");
    public final static Token ATTR_endLine = new Token("endLine");
    public final static Token ATTR_macroName = new Token("macroName");
    public final static Token ATTR_macroIter = new Token("macroIter");
    public final static Token ATTR_currCmdMod = new Token("currCmdMod");
    public final static Token ATTR_startPos = new Token("startPos");
    public final static Token ATTR_endPos = new Token("endPos");
    public final static Token ATTR_line = new Token("line");
    public final static Token ATTR_column = new Token("column");
    public final static Token ATTR_seq = new Token("seq");
    public final static Token TAG_stopped = new Token("stopped");
    public final static Token ATTR_stopper = new Token("stopper");
    public final static Token TAG_waiting = new Token("waitCount");
    public final static Token ATTR_waitMod = new Token("waitMod");
    public final static Token ATTR_waitCount = new Token("waitCount");
    public final static Token TAG_ackFlush = new Token("ackFlush");
    public final static Token ATTR_errorMsg = new Token("errMsg");
    public final static Token TAG_powerServos = new Token("pwrServos");
    public final static Token TAG_ping = new Token("ping");
    public final static Token TAG_pong = new Token("pong");
    public final static Token ATTR_time = new Token("time");
    public final static Token TAG_signOff = new Token("signOff");
    public final static Token ATTR_reason = new Token("reason");
    public final static Token ATTR_reasonEx = new Token("reasonEx");
    public final static Token TAG_name = new Token("name");
    public final static Token ATTR_name = new Token("name");
    public final static Token ATTR_code = new Token("code");
    public final static Token ATTR_descrip = new Token("descrip");
    public final static Token ATTR_value = new Token("value");
    /**
     * The camera names from here mirror the usbor and nexus groups above: a list tag, a count tag,
     * an item tag with a name attribute, and identify and refresh tags.
     */
    public final static Token TAG_camList = new Token("camList");
    public final static Token TAG_numCams = new Token("numCams");
    public final static Token TAG_camera = new Token("camera");
    public final static Token ATTR_camName = new Token("camName");
    public final static Token TAG_identifyCam = new Token("identifyCam");
    public final static Token TAG_refreshCam = new Token("refreshCam");
    public final static Token TAG_subscribe = new Token("subscribe");
    public final static Token TAG_unsubscribe = new Token("unsubscribe");
    public final static Token TAG_visionHeartbeat = new Token("vHb");
    public final static Token TAG_rgb24ImageBinary = new Token("rgb24ImageBinary");
    public final static Token TAG_segImage = new Token("segImage");
    public final static Token TAG_numCognits = new Token("numCognits");
    public final static Token TAG_cognit = new Token("cognit");
    /**
     * These cognit child names cover bounds, centre, area, angle and two further values. If
     * written with elemFloat, a value of 2f appears as <area>2.0</area>, because StringBuffer
     * formats floats with a decimal point.
     */
    public final static Token TAG_minX = new Token("minX");
    public final static Token TAG_maxX = new Token("maxX");
    public final static Token TAG_minY = new Token("minY");
    public final static Token TAG_maxY = new Token("maxY");
    public final static Token TAG_cenX = new Token("cenX");
    public final static Token TAG_cenY = new Token("cenY");
    public final static Token TAG_area = new Token("area");
    public final static Token TAG_angle = new Token("angle");
    public final static Token TAG_alpha = new Token("alpha");
    public final static Token TAG_beta = new Token("beta");
    public final static Token TAG_recogColor = new Token("recogColor");
    public final static Token TAG_fit = new Token("fit");
    /**
     * ATTR_type carries the full word type, while TAG_type above uses typ. Likewise ATTR_error
     * uses error while TAG_error uses err, so the element and attribute forms of these names are
     * spelled differently.
     */
    public final static Token ATTR_type = new Token("type");
    public final static Token ATTR_interval = new Token("interval");
    public final static Token ATTR_imageMod = new Token("imageMod");
    public final static Token ATTR_width = new Token("width");
    public final static Token ATTR_height = new Token("height");
    public final static Token ATTR_error = new Token("error");
    /**
     * The tuning names that follow are full words. Like every constant here they are plain Token
     * values, so nothing in this class enforces which parent element they belong under.
     */
    public final static Token TAG_cognitionParams = new Token("cognitionParams");
    public final static Token TAG_setCognitionParams = new Token("setCognitionParams");
    public final static Token TAG_brightObjects = new Token("brightObjects");
    public final static Token TAG_thresholdGain = new Token("thresholdGain");
    public final static Token TAG_redGain = new Token("redGain");
    public final static Token TAG_greenGain = new Token("greenGain");
    public final static Token TAG_blueGain = new Token("blueGain");
    public final static Token TAG_bgPolyOrder = new Token("bgPolyOrder");
    public final static Token TAG_minBlobPixels = new Token("minBlobPixels");
    public final static Token TAG_maxBlobPixels = new Token("maxBlobPixels");
    public final static Token TAG_minBlobRatio = new Token("minBlobRatio");
    public final static Token TAG_radialBoundarySamples = new Token("radialBoundarySamples");
    public final static Token TAG_fitDiscrim = new Token("fitDiscrim");
    public final static Token TAG_maxFits = new Token("maxFits");
    public final static Token TAG_fitDisplayGain = new Token("fitDisplayGain");
    public final static Token TAG_usbBandwidth = new Token("usbBandwidth");
}
