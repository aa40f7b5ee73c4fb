/*
 * Manages one named camera over an input and output stream pair. An inner parser thread reads XML
 * messages from the input stream, and a crier writes outgoing messages. Each outgoing task is
 * wrapped in a numbered msg envelope with ids 1 to 255 and can be tracked as a chat; the parser
 * completes that chat when an ok or error reply with the same id arrives. Vision heartbeats are
 * parsed into fresh local arrays and swapped in under dataLock, and the public getters copy or
 * read them under the same lock. startup must run first: it starts both workers, then sends open,
 * identify and refresh and demands success for each. Any fatal error goes through invalidate,
 * which shuts down the crier, the parser and all pending chats.
 */
package com.altavio.nexway;

import com.altavio.RbxGhostException;
import com.altavio.internal.CamException;
import com.altavio.internal.DefaultCrier;
import com.altavio.internal.Invalidatable;
import com.altavio.internal.Log;
import com.altavio.internal.MovingAvg;
import com.altavio.internal.ParseError;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxOutputStream;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxReader;
import com.altavio.internal.RbxRuntimeException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.Token;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.AbstractXmlParser;
import com.altavio.internal.xml.XmlChat;
import com.altavio.internal.xml.XmlChatManager;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

class CamImage implements Cam {
    /**
     * Fed by parsePong with the round-trip time of each answered ping. startup clears it after the
     * handshake, and getRepResponseTimeMs reads it.
     */
    private final MovingAvg avgPingTime = new MovingAvg(16);
    /**
     * Holds pending chats keyed by message id. sendTask starts them, parseOk and parseError remove
     * and complete them, and shutdownInternal aborts all of them.
     */
    private final XmlChatManager chatMgr = new XmlChatManager();
    private final DefaultCrier crier;
    /**
     * Replaced whole by updateVision and never mutated in place; readers get a copy made under
     * dataLock.
     */
    private CognitionParams cognitParams;
    /**
     * Set to the imageMod of the last heartbeat that carried a numCognits element; starts at 1.
     */
    private int cognitsMod;
    /**
     * Guards the image size, the source and segmentation images, the cognit array, the cognition
     * params and both mod counters as one consistent snapshot.
     */
    private final Object dataLock;
    private final int handle;
    private int imgHeight;
    private int imgWidth;
    private final WorkerState imgWorkState = new WorkerState();
    private final XmlMsgBuilder msgBuilder = new XmlMsgBuilder();
    private final String name;
    /**
     * Guarded by the msgBuilder monitor in sendTask; it wraps back to 1 after 255.
     */
    private int nextMsgId = 1;
    private final NexusProxy nexus;
    private final NexusStreamSource nxSrc;
    private final CamImageParser parser;
    private String repName;
    /**
     * Guards only repName, which the parser thread writes when an openAck arrives.
     */
    private final Object semiFinalLock = new Object();
    /**
     * Each heartbeat replaces this with one packed 0xRRGGBB int per pixel, in row order as read
     * from the stream.
     */
    private int[] srcImg;
    private int srcMod;
    /**
     * Bitmask of SUBSCRIBE_SOURCE and SUBSCRIBE_COGNITS. It is only touched inside the
     * synchronized methods isSubscribed, subscribe and unsubscribe.
     */
    private  int subscribed;
    private Cognit[] visionCognits;
    /**
     * Combined segmentation image: each pixel covered by a run holds the recogColor in effect for
     * its cognit, and every other pixel is 0.
     */
    private int[] visionSegImg;

    /**
     * Runs on its own thread, reading msg envelopes and dispatching each inner element. It keeps
     * the raw InputStream so that the RGB payload of a heartbeat is read as bytes directly from
     * the stream rather than as characters through the UTF-8 reader.
     */
    private class CamImageParser extends AbstractXmlParser implements Runnable {
        /**
         * Set by skipCurrentMsg once it has already consumed the next "<msg" token, so run must
         * not demand that token again.
         */
        private boolean alreadyGotBeginOpenMsg;
        /**
         * After the first matching identifyCam, later identifyCam elements are skipped instead of
         * checked again.
         */
        private boolean identified;
        private final InputStream inStream;
        private final XmlMsgBuilder psrMsgBuilder;
        /**
         * Tracks the parser's own lifecycle, separate from the camera's imgWorkState; run loops
         * only while it is alive.
         */
        private final WorkerState psrWorkState;
        private final Thread_cp thread;

        /**
         * Creates the thread but does not start it; startup does that.
         */
        CamImageParser(RbxReader reader, InputStream inStream) {
            super(reader);
            psrWorkState = new WorkerState();
            identified = false;
            alreadyGotBeginOpenMsg = false;
            psrMsgBuilder = new XmlMsgBuilder();

            this.inStream = inStream;
            this.thread = new Thread_cp(this, "Altavio  - CamImage Parser : " + CamImage.this.name);
        }

        /**
         * Reads the required code and position and the optional token and text, then fails the
         * chat waiting on this msg id. If no chat is pending for the id, for example after an
         * untracked send or an abort, the reply is dropped.
         */
        private void parseError(int msgId) throws RbxIOException, RbxParseException {
            Log.get().trace(this, "parseError", "msgID=" + String.valueOf(msgId));
            int code = parseDemandAttrInt(XmlLits.ATTR_errorCode);
            int msgPos = parseDemandAttrInt(XmlLits.ATTR_errorMsgPos);
            String token = parseGetOptionalAttrStr(XmlLits.ATTR_errorToken);
            String descrip = parseGetOptionalAttrStr(XmlLits.ATTR_errorMsg);
            parseDemandEndEmptyElem();
            XmlChat chat = CamImage.this.chatMgr.removePendingChat(msgId);
            if (chat != null) {
                chat.error(code, msgPos, token, descrip);
            }
        }

        /**
         * The first identifyCam must name this camera, compared case-insensitively. A mismatch
         * throws RbxRuntimeException with "Camera name mismatch". Once identified, any later
         * identifyCam discards the rest of its message up to the next msg.
         */
        private void parseIdentifyCamera() throws RbxIOException, RbxParseException {
            if (this.identified) {
                skipCurrentMsg();
            } else {
                parseDemandEndOpenElem();
                if (parseDemandElemStr(XmlLits.TAG_name).equalsIgnoreCase(CamImage.this.name)) {
                    parseDemandCloseElem(XmlLits.TAG_identifyCam);
                    this.identified = true;
                    return;
                }
                throw new RbxRuntimeException("Camera name mismatch");
            }
        }

        /**
         * Completes the pending chat for msgId as successful. A reply whose id has no pending chat
         * is ignored.
         */
        private void parseOk(int msgId) throws RbxIOException, RbxParseException {
            parseDemandEndEmptyElem();
            XmlChat chat = CamImage.this.chatMgr.removePendingChat(msgId);
            if (chat != null) {
                chat.ok();
            }
        }

        /**
         * Expects an openAck wrapping a single empty camera element whose repName attribute is
         * published under semiFinalLock for getRepName.
         */
        private void parseOpenAck() throws RbxIOException, RbxParseException {
            parseDemandEndOpenElem();
            parseDemandBeginOpenElem(XmlLits.TAG_camera);
            String parsedRepName = parseDemandAttrStr(XmlLits.ATTR_repName);
            synchronized (CamImage.this.semiFinalLock) {
                CamImage.this.repName = parsedRepName;
            }
            parseDemandEndEmptyElem();
            parseDemandCloseElem(XmlLits.TAG_openAck);
        }

        /**
         * Echoes the received time back in a pong. It uses the parser's own builder because the
         * camera's msgBuilder belongs to sendTask, and the reply envelope carries no id and starts
         * no chat.
         */
        private void parsePing() throws RbxIOException, RbxParseException {
            long pingTimeReceived = parseDemandAttrLong(XmlLits.ATTR_time);
            parseDemandEndEmptyElem();
            CamImage.this.cry(this.psrMsgBuilder.openMsg().beginOpenElem(XmlLits.TAG_pong).attrLong(XmlLits.ATTR_time, pingTimeReceived).endEmptyElem().closeMsg());
        }

        /**
         * Computes the round trip as now minus the echoed time, in getTimestamp units. For
         * example, a ping stamped 1000 whose pong is parsed at 1040 adds 40. Negative differences
         * are dropped rather than averaged.
         */
        private void parsePong() throws RbxIOException, RbxParseException {
            long pingTime = parseDemandAttrLong(XmlLits.ATTR_time);
            parseDemandEndEmptyElem();
            long roundTripTime = RbxUtil.getTimestamp() - pingTime;
            if (roundTripTime >= 0) {
                CamImage.this.avgPingTime.add(roundTripTime);
            }
        }

        /**
         * Always ends the connection. With reason "busy" and no reasonEx, the cause reads
         * "Connection closed by peer.\n Reason: busy". The CamException returned by invalidate is
         * thrown and ends run silently.
         */
        private void parseSignOff() throws RbxIOException, RbxParseException, CamException {
            String reason = parseGetOptionalAttrStr(XmlLits.ATTR_reason);
            String reasonEx = parseGetOptionalAttrStr(XmlLits.ATTR_reasonEx);
            parseDemandEndEmptyElem();
            String msg = "Connection closed by peer.\n Reason: ";
            msg = msg + (reason != null ? reason : "unknown");
            if (reasonEx != null) {
                msg = msg + "\n ReasonEx: " + reasonEx;
            }
            throw CamImage.this.invalidate(msg, null);
        }

        /**
         * Parses a whole heartbeat into locals and commits them through updateVision only if the
         * number of cognit elements equals the declared numCognits. The size checks keep
         * width*height from overflowing later: for example, 65536 by 32768 gives 2^31, which
         * exceeds Integer.MAX_VALUE and is rejected. numCognits must come before any cognit,
         * because a cognit seen while numCognits is 0 throws. A heartbeat with no numCognits
         * commits null cognits, which updateVision leaves untouched.
         */
        private void parseVisionHeartbeat() throws RbxIOException, RbxParseException {
            int pixelsRead;
            Token elemTag;
            int imgWidth = parseDemandAttrInt(XmlLits.ATTR_width);
            int imgHeight = parseDemandAttrInt(XmlLits.ATTR_height);
            if (imgWidth < 0) {
                throwError(ParseError.OUT_OF_RANGE_NUMBER, String.valueOf(imgWidth));
            }
            if (imgHeight < 0 || (long) imgWidth * (long) imgHeight > Integer.MAX_VALUE) {
                throwError(ParseError.OUT_OF_RANGE_NUMBER, String.valueOf(imgHeight));
            }
            int imgMod = parseDemandAttrInt(XmlLits.ATTR_imageMod);
            parseDemandEndOpenElem();
            CognitionParams cogParams = null;
            int[] srcImg = null;
            int[] allSegImg = null;
            Cognit[] cognits = null;
            int numCognits = 0;
            int cognitCount = 0;
            while (true) {
                elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_visionHeartbeat);
                if (elemTag == null) {
                    break;
                } else if (elemTag.matches(XmlLits.TAG_numCognits)) {
                    parseDemandEndOpenElem();
                    numCognits = parseDemandPCDataInt();
                    if (numCognits < 0) {
                        throwError(ParseError.OUT_OF_RANGE_NUMBER, String.valueOf(numCognits));
                    }
                    parseDemandCloseElem(XmlLits.TAG_numCognits);
                    cognits = new Cognit[numCognits];
                    cognitCount = 0;
                    allSegImg = new int[(imgWidth * imgHeight)];
                    Arrays.fill(allSegImg, 0);
                } else if (elemTag.matches(XmlLits.TAG_cognit)) {
                    parseDemandEndOpenElem();
                    if (numCognits == 0 || cognitCount >= numCognits) {
                        throwError(ParseError.INVALID_COGNIT_LIST);
                    }
                    // Every field defaults to zero when its element is absent. recogColor defaults
                    // to 0xFFFFFF and only colours runs parsed after it, so a recogColor that
                    // follows segImage has no effect on that image.
                    float minX = 0.0f;
                    float minY = 0.0f;
                    float maxX = 0.0f;
                    float maxY = 0.0f;
                    float cenX = 0.0f;
                    float cenY = 0.0f;
                    float area = 0.0f;
                    float angle = 0.0f;
                    float alpha = 0.0f;
                    float beta = 0.0f;
                    int recogColor = 16777215;
                    ArrayList fits = new ArrayList();
                    byte[] segImg = null;
                    while (true) {
                        elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_cognit);
                        if (elemTag == null) {
                            break;
                        } else if (elemTag.matches(XmlLits.TAG_minX)) {
                            parseDemandEndOpenElem();
                            minX = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_minX);
                        } else if (elemTag.matches(XmlLits.TAG_maxX)) {
                            parseDemandEndOpenElem();
                            maxX = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_maxX);
                        } else if (elemTag.matches(XmlLits.TAG_minY)) {
                            parseDemandEndOpenElem();
                            minY = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_minY);
                        } else if (elemTag.matches(XmlLits.TAG_maxY)) {
                            parseDemandEndOpenElem();
                            maxY = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_maxY);
                        } else if (elemTag.matches(XmlLits.TAG_cenX)) {
                            parseDemandEndOpenElem();
                            cenX = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_cenX);
                        } else if (elemTag.matches(XmlLits.TAG_cenY)) {
                            parseDemandEndOpenElem();
                            cenY = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_cenY);
                        } else if (elemTag.matches(XmlLits.TAG_area)) {
                            parseDemandEndOpenElem();
                            area = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_area);
                        } else if (elemTag.matches(XmlLits.TAG_angle)) {
                            parseDemandEndOpenElem();
                            angle = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_angle);
                        } else if (elemTag.matches(XmlLits.TAG_alpha)) {
                            parseDemandEndOpenElem();
                            alpha = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_alpha);
                        } else if (elemTag.matches(XmlLits.TAG_beta)) {
                            parseDemandEndOpenElem();
                            beta = parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_beta);
                        } else if (elemTag.matches(XmlLits.TAG_recogColor)) {
                            parseDemandEndOpenElem();
                            recogColor = parseDemandPCDataInt();
                            parseDemandCloseElem(XmlLits.TAG_recogColor);
                        } else if (elemTag.matches(XmlLits.TAG_fit)) {
                            String name = parseDemandAttrStr(XmlLits.ATTR_name);
                            float err = parseDemandAttrFloat(XmlLits.ATTR_error);
                            parseDemandEndEmptyElem();
                            fits.add(new Cognit.Fit(name, err));
                        } else if (elemTag.matches(XmlLits.TAG_segImage)) {
                            // Each pair is a gap from the end of the previous run, then a run
                            // length. With 10 pixels and pairs 2 3 1 2, pixels 2 to 4 and 6 to 7
                            // are set. The bounds checks keep every run inside the image, so the
                            // fills cannot throw.
                            parseDemandEndOpenElem();
                            int npixels = imgWidth * imgHeight;
                            segImg = new byte[npixels];
                            Arrays.fill(segImg, (byte) 0);
                            int pos = 0;
                            // run-length pairs (offset, length) of set pixels until the closing tag
                            while (true) {
                                if (parseAcceptPunct('<')) {
                                    parseDemandPunct('/');
                                    parseDemandToken(XmlLits.TAG_segImage);
                                    parseDemandPunct('>');
                                    break;
                                }
                                int offset = parseDemandInt();
                                if (offset < 0 || offset > npixels - pos) {
                                    throwError(ParseError.OUT_OF_RANGE_NUMBER, String.valueOf(offset));
                                }
                                int startWhite = pos + offset;
                                int length = parseDemandInt();
                                if (length < 0 || length > npixels - startWhite) {
                                    throwError(ParseError.OUT_OF_RANGE_NUMBER, String.valueOf(length));
                                }
                                int endWhite = startWhite + length;
                                Arrays.fill(segImg, startWhite, endWhite, (byte) -1);
                                Arrays.fill(allSegImg, startWhite, endWhite, recogColor);
                                pos = endWhite;
                            }
                        } else {
                            throw new RbxParseException(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
                        }
                    }
                    Cognit.Fit[] fitsArray = new Cognit.Fit[fits.size()];
                    fits.toArray(fitsArray);
                    cognitCount++;
                    // cognitCount was checked against numCognits before this cognit was parsed, so
                    // the index stays inside the array.
                    cognits[(cognitCount - 1)] = new Cognit(segImg, minX, minY, maxX, maxY, cenX, cenY, area, angle, alpha, beta, fitsArray);
                } else if (elemTag.matches(XmlLits.TAG_rgb24ImageBinary)) {
                    // Reads three raw bytes per pixel. For example, bytes 0x12 0x34 0x56 pack to
                    // 0x123456. End of stream on any of the three bytes throws RbxIOException, and
                    // run turns that into invalidation.
                    parseDemandEndOpenElem();
                    int npixels = imgWidth * imgHeight;
                    srcImg = new int[npixels];
                    pixelsRead = 0;
                    while (pixelsRead < npixels) {
                        try {
                            int r = this.inStream.read();
                            int g = this.inStream.read();
                            int b = this.inStream.read();
                            if (r == -1 || g == -1 || b == -1) {
                                throw new RbxIOException("End of file encountered.");
                            } else {
                                srcImg[pixelsRead] = (((r & 255) << 16) | ((g & 255) << 8) | ((b & 255) << 0));
                                pixelsRead++;
                            }
                        } catch (IOException ex) {
                            throw new RbxIOException(ex.getMessage());
                        }
                    }
                    parseDemandCloseElem(XmlLits.TAG_rgb24ImageBinary);
                } else if (!elemTag.matches(XmlLits.TAG_cognitionParams)) {
                    throw new RbxParseException(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
                } else {
                    parseDemandEndOpenElem();
                    // Starts from a copy of the current params, so elements the heartbeat omits
                    // keep their present values. radialBoundarySamples and fitDiscrim are read and
                    // discarded below.
                    cogParams = CamImage.this.getCognitionParams_noSubscribeReqd();
                    while (true) {
                        elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_cognitionParams);
                        if (elemTag == null) {
                            break;
                        } else if (elemTag.matches(XmlLits.TAG_brightObjects)) {
                            parseDemandEndOpenElem();
                            boolean brightObjs = false;
                            if (parseDemandPCDataStr().equalsIgnoreCase("true")) {
                                brightObjs = true;
                            }
                            cogParams.setBrightObjects(brightObjs);
                            parseDemandCloseElem(XmlLits.TAG_brightObjects);
                        } else if (elemTag.matches(XmlLits.TAG_thresholdGain)) {
                            parseDemandEndOpenElem();
                            cogParams.setThresholdGain(parseDemandPCDataFloat());
                            parseDemandCloseElem(XmlLits.TAG_thresholdGain);
                        } else if (elemTag.matches(XmlLits.TAG_redGain)) {
                            parseDemandEndOpenElem();
                            cogParams.setRedGain(parseDemandPCDataFloat());
                            parseDemandCloseElem(XmlLits.TAG_redGain);
                        } else if (elemTag.matches(XmlLits.TAG_greenGain)) {
                            parseDemandEndOpenElem();
                            cogParams.setGreenGain(parseDemandPCDataFloat());
                            parseDemandCloseElem(XmlLits.TAG_greenGain);
                        } else if (elemTag.matches(XmlLits.TAG_blueGain)) {
                            parseDemandEndOpenElem();
                            cogParams.setBlueGain(parseDemandPCDataFloat());
                            parseDemandCloseElem(XmlLits.TAG_blueGain);
                        } else if (elemTag.matches(XmlLits.TAG_bgPolyOrder)) {
                            parseDemandEndOpenElem();
                            cogParams.setBgPolyOrder(parseDemandPCDataInt());
                            parseDemandCloseElem(XmlLits.TAG_bgPolyOrder);
                        } else if (elemTag.matches(XmlLits.TAG_minBlobPixels)) {
                            parseDemandEndOpenElem();
                            cogParams.setMinBlobPixels(parseDemandPCDataInt());
                            parseDemandCloseElem(XmlLits.TAG_minBlobPixels);
                        } else if (elemTag.matches(XmlLits.TAG_maxBlobPixels)) {
                            parseDemandEndOpenElem();
                            cogParams.setMaxBlobPixels(parseDemandPCDataInt());
                            parseDemandCloseElem(XmlLits.TAG_maxBlobPixels);
                        } else if (elemTag.matches(XmlLits.TAG_minBlobRatio)) {
                            parseDemandEndOpenElem();
                            cogParams.setMinBlobRatio(parseDemandPCDataFloat());
                            parseDemandCloseElem(XmlLits.TAG_minBlobRatio);
                        } else if (elemTag.matches(XmlLits.TAG_radialBoundarySamples)) {
                            parseDemandEndOpenElem();
                            parseDemandPCDataInt();
                            parseDemandCloseElem(XmlLits.TAG_radialBoundarySamples);
                        } else if (elemTag.matches(XmlLits.TAG_fitDiscrim)) {
                            parseDemandEndOpenElem();
                            parseDemandPCDataFloat();
                            parseDemandCloseElem(XmlLits.TAG_fitDiscrim);
                        } else if (elemTag.matches(XmlLits.TAG_maxFits)) {
                            parseDemandEndOpenElem();
                            cogParams.setMaxFits(parseDemandPCDataInt());
                            parseDemandCloseElem(XmlLits.TAG_maxFits);
                        } else if (elemTag.matches(XmlLits.TAG_fitDisplayGain)) {
                            parseDemandEndOpenElem();
                            cogParams.setFitDisplayGain(parseDemandPCDataInt());
                            parseDemandCloseElem(XmlLits.TAG_fitDisplayGain);
                        } else {
                            throw new RbxParseException(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
                        }
                    }
                }
            }
            if (cognitCount == numCognits) {
                CamImage.this.updateVision(imgWidth, imgHeight, cogParams, allSegImg, cognits, imgMod, srcImg);
            } else {
                throwError(ParseError.INVALID_COGNIT_LIST);
            }
        }

        /**
         * Outer loop: one msg per pass. The inner do-while dispatches elements until the closing
         * msg tag, or until skipCurrentMsg has swallowed the next opening tag, in which case the
         * next pass starts after it. Parse errors are converted into invalidation, and the
         * resulting CamException is caught below, which ends the thread.
         */
        public void run() {
            try {
                while (this.psrWorkState.isAlive()) {
                    try {
                        if (!this.alreadyGotBeginOpenMsg) {
                            this.lexer.mark();
                            parseDemandBeginOpenElem(XmlLits.TAG_msg);
                        }
                        this.alreadyGotBeginOpenMsg = false;
                        int msgId = parseGetOptionalAttrInt(XmlLits.ATTR_id);
                        parseDemandEndOpenElem();
                        do {
                            // Lets shutdown stop the thread between elements without reading any
                            // further.
                            if (!this.psrWorkState.isAlive()) {
                                return;
                            }
                            Token elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_msg);
                            if (elemTag == null) {
                                break;
                            }
                            if (elemTag.matches(XmlLits.TAG_visionHeartbeat)) {
                                parseVisionHeartbeat();
                            } else if (elemTag.matches(XmlLits.TAG_ok)) {
                                parseOk(msgId);
                            } else if (elemTag.matches(XmlLits.TAG_error)) {
                                parseError(msgId);
                            } else if (elemTag.matches(XmlLits.TAG_ping)) {
                                parsePing();
                            } else if (elemTag.matches(XmlLits.TAG_pong)) {
                                parsePong();
                            } else if (elemTag.matches(XmlLits.TAG_openAck)) {
                                parseOpenAck();
                            } else if (elemTag.matches(XmlLits.TAG_identifyCam)) {
                                parseIdentifyCamera();
                            } else if (elemTag.matches(XmlLits.TAG_signOff)) {
                                parseSignOff();
                            } else {
                                throwError(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
                            }
                        } while (!this.alreadyGotBeginOpenMsg);
                    } catch (RbxParseException parseEx) {
                        int code = parseEx.getParseError().getErrorCode();
                        int pos = parseEx.getPos();
                        String token = parseEx.getToken();
                        String errText = parseEx.getMessage();
                        throw CamImage.this.invalidate("Erroneous message received from Nexus.  Error code: " + code + " Error pos: " + pos + " Error token: " + token + " Error description: " + errText, parseEx);
                    }
                }
            } catch (CamException ex) {
                // the camera has already been invalidated
            } catch (RbxIOException ioEx) {
                CamImage.this.invalidate("Error reading from input stream", ioEx);
            }
        }

        /**
         * Only the caller whose setDying returns true proceeds. Closing the input unblocks a
         * pending read before the halt. The wait is skipped when called on the parser thread
         * itself, such as through invalidate from run, since that thread cannot wait for its own
         * end. An interrupt during the wait is restored on the current thread.
         */
        void shutdown() {
            if (this.psrWorkState.setDying()) {
                Log.get().trace(this, "shutdown", "begin");
                this.lexer.closeInput();
                this.thread.halt();
                try {
                    if (!this.thread.isCurrentThread()) {
                        this.thread.waitUntilHalted();
                    }
                } catch (InterruptedException ex) {
                    Thread_cp.interruptCurrent();
                }
                this.psrWorkState.setDead();
                Log.get().trace(this, "shutdown", "end");
            }
        }

        /**
         * Scans forward to each '<' and reads the next token until it is msg. That consumes the
         * next message's opening tag, so the flag tells run to skip demanding it.
         */
        private void skipCurrentMsg() throws RbxIOException, RbxParseException {
            Token tkn;
            do {
                this.lexer.dumpTilChar('<');
                this.lexer.markPlusOne();
                tkn = parseGetNextToken();
            } while (!tkn.matches(XmlLits.TAG_msg));
            this.alreadyGotBeginOpenMsg = true;
        }

        /**
         * Holding the work-state monitor makes the transition from starting through thread start
         * to working happen as one step for others locking it.
         */
        void startup() {
            synchronized (this.psrWorkState) {
                this.psrWorkState.setStarting();
                this.thread.start();
                this.psrWorkState.setWorking();
            }
        }

        public String toString() {
            return CamImage.this.toString() + " Parser";
        }
    }

    /**
     * The image defaults to 352 by 288 until the first heartbeat. The Invalidatable adapter routes
     * crier failures into this camera's invalidate. Nothing runs until startup is called.
     */
    CamImage(NexusProxy parentNexus, NexusStreamSource nss, String camName, InputStream inStream, RbxOutputStream outStream) throws CamException {
        this.nexus = parentNexus;
        this.nxSrc = nss;
        this.name = camName;
        this.cognitsMod = 1;
        this.dataLock = new Object();
        this.cognitParams = new CognitionParams();
        this.imgWidth = 352;
        this.imgHeight = 288;
        this.srcImg = new int[((this.imgWidth * this.imgHeight) * 3)];
        this.visionSegImg = new int[(this.imgWidth * this.imgHeight)];
        this.visionCognits = new Cognit[0];
        this.srcMod = 1;
        this.subscribed = 0;

        RbxReader rdr = null;
        try {
            rdr = new CamStreamReader(inStream, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CamException("Failed to create input Reader");
        }
        this.parser = new CamImageParser(rdr, inStream);

        Invalidatable iv = new Invalidatable() {
            public void invalidate(String causeStr, Exception causeEx) {
                CamImage.this.invalidate(causeStr, causeEx);
            }

            public String toString() {
                return CamImage.this.toString();
            }
        };

        this.crier = new DefaultCrier(iv, outStream, "Altavio  - CamImage Crier : " + camName);
        this.handle = Nexway.generateHandle();
    }

    void cry(XmlMsgBuilder msg) {
        this.crier.cry(msg);
    }

    /**
     * Requires a cognits subscription and returns a copy, so changes by the caller do not reach
     * the shared params.
     */
    public CognitionParams getCognitionParams() {
        if (isSubscribed(SUBSCRIBE_COGNITS)) {
            return getCognitionParams_noSubscribeReqd();
        }
        throw new IllegalStateException("Not subscribed to Cognits.");
    }

    /**
     * Reads the mod from the current params object, which heartbeats replace whole.
     */
    public int getCognitionParamsMod() {
        int mod;
        synchronized (this.dataLock) {
            mod = this.cognitParams.getMod();
        }
        return mod;
    }

    private CognitionParams getCognitionParams_noSubscribeReqd() {
        CognitionParams params;
        synchronized (this.dataLock) {
            params = new CognitionParams(this.cognitParams);
        }
        return params;
    }

    /**
     * Returns the shared array itself, not a copy. Heartbeats swap in a new array rather than
     * writing into the old one.
     */
    public Cognit[] getCognits() {
        if (isSubscribed(SUBSCRIBE_COGNITS)) {
            Cognit[] cognitArr;
            synchronized (this.dataLock) {
                cognitArr = this.visionCognits;
            }
            return cognitArr;
        }
        throw new IllegalStateException("Not subscribed to Cognits.");
    }

    public int getCognitsMod() {
        int mod;
        synchronized (this.dataLock) {
            mod = this.cognitsMod;
        }
        return mod;
    }

    int getHandle() {
        return this.handle;
    }

    public int getImageHeight() {
        int height;
        synchronized (this.dataLock) {
            height = this.imgHeight;
        }
        return height;
    }

    public int getImageWidth() {
        int width;
        synchronized (this.dataLock) {
            width = this.imgWidth;
        }
        return width;
    }

    public String getName() {
        return this.name;
    }

    public NexusConnection getNexusConnection() {
        return this.nexus;
    }

    public String getRepLocation() {
        return this.nxSrc.getLocation();
    }

    /**
     * Stays null until an openAck has been parsed.
     */
    public String getRepName() {
        String str;
        synchronized (this.semiFinalLock) {
            str = this.repName;
        }
        return str;
    }

    /**
     * Truncates the moving average toward zero.
     */
    public int getRepResponseTimeMs() {
        return (int) this.avgPingTime.getAverage();
    }

    /**
     * Reuses the caller's buffer when it is long enough and allocates otherwise. For example, a
     * 100-element buffer against a 352 by 288 image yields a new 101376-element array. The copy
     * happens under dataLock, so it never mixes two heartbeats. Callers must use the returned
     * array.
     */
    public int[] getSegmentedImageData(int[] imgBuf) {
        if (isSubscribed(SUBSCRIBE_COGNITS)) {
            synchronized (this.dataLock) {
                if (imgBuf == null || imgBuf.length < this.visionSegImg.length) {
                    imgBuf = new int[this.visionSegImg.length];
                }
                System.arraycopy(this.visionSegImg, 0, imgBuf, 0, this.visionSegImg.length);
            }
            return imgBuf;
        }
        throw new IllegalStateException("Not subscribed to Cognits.");
    }

    /**
     * Same reuse rule as getSegmentedImageData, but requires the source subscription and copies
     * srcImg.
     */
    public int[] getSourceImageData(int[] imgBuf) {
        if (isSubscribed(SUBSCRIBE_SOURCE)) {
            synchronized (this.dataLock) {
                if (imgBuf == null || imgBuf.length < this.srcImg.length) {
                    imgBuf = new int[this.srcImg.length];
                }
                System.arraycopy(this.srcImg, 0, imgBuf, 0, this.srcImg.length);
            }
            return imgBuf;
        }
        throw new IllegalStateException("Not subscribed to Source.");
    }

    public int getSourceImageMod() {
        int mod;
        synchronized (this.dataLock) {
            mod = this.srcMod;
        }
        return mod;
    }

    private void identifyCam() throws CamException, InterruptedException {
        sendTaskDemandSuccess(new XmlMsgBuilder().emptyElem(XmlLits.TAG_identifyCam));
    }

    /**
     * The open element names this Nexway as the sender and the camera being opened. Success is
     * demanded, so a rejected open invalidates the camera.
     */
    private void initialOpenMsg() throws CamException, InterruptedException {
        sendTaskDemandSuccess(new XmlMsgBuilder().openElem(XmlLits.TAG_open).beginOpenElem(XmlLits.TAG_camera).attrStr(XmlLits.ATTR_myName, this.nexus.getNexway().getName()).attrStr(XmlLits.ATTR_camName, this.name).endEmptyElem().closeElem(XmlLits.TAG_open));
    }

    /**
     * Only the first cause is kept: when setDying reports that the camera is already dying, no
     * second shutdown runs. The returned exception describes the recorded cause, not necessarily
     * this one, and callers throw it. It may run on the parser thread itself.
     */
    CamException invalidate(String causeStr, Exception causeEx) {
        boolean alreadyDead = !this.imgWorkState.setDying(causeStr, causeEx);
        if (!alreadyDead) {
            shutdownInternal();
        }
        return new CamException("Camera has been shut down due to the following reason: \n" + this.imgWorkState.getCauseOfDeathStr() + "\n", this.imgWorkState.getCauseOfDeathEx());
    }

    /**
     * subscribe, unsubscribe and setCognitionParams check this before sending anything.
     */
    public boolean isGhost() {
        return this.imgWorkState.isDoomed();
    }

    /**
     * Accepts exactly one of the two flags. A combined mask such as SUBSCRIBE_SOURCE |
     * SUBSCRIBE_COGNITS is rejected unless it happens to equal one of them.
     */
    public synchronized boolean isSubscribed(int type) {
        if (type == SUBSCRIBE_SOURCE || type == SUBSCRIBE_COGNITS) {
            return (this.subscribed & type) != 0;
        }
        throw new IllegalArgumentException("Unknown subscription type: " + type);
    }

    /**
     * Clears and reuses the caller's builder. The ping is untracked; only its pong feeds the
     * response-time average.
     */
    void ping(XmlMsgBuilder msgBuilder) {
        sendTaskNoWait(msgBuilder.clear().beginOpenElem(XmlLits.TAG_ping).attrLong(XmlLits.ATTR_time, RbxUtil.getTimestamp()).endEmptyElem());
    }

    private void refreshAndWait() throws CamException, InterruptedException {
        sendTaskDemandSuccess(new XmlMsgBuilder().emptyElem(XmlLits.TAG_refreshCam));
    }

    /**
     * Ids cycle from 1 to 255: after id 255 is used, nextMsgId becomes 256 and the next call
     * resets it to 1. The chat is registered before the message is handed to the crier, so a fast
     * reply finds it pending. The lock spans building and crying because the shared builder is
     * reused by every call.
     */
    XmlChat sendTask(XmlMsgBuilder task, boolean trackChat) {
        XmlChat chat = null;
        synchronized (this.msgBuilder) {
            if (this.nextMsgId > 255 || this.nextMsgId < 1) {
                this.nextMsgId = 1;
            }
            int msgId = this.nextMsgId;
            this.nextMsgId = msgId + 1;
            String fullMsg = this.msgBuilder.openMsg(msgId).append(task).closeMsg().toString();
            if (trackChat) {
                chat = this.chatMgr.startChat(msgId, fullMsg);
            }
            cry(this.msgBuilder);
        }
        return chat;
    }

    /**
     * Passes 60000 to waitForComplete. If the wait fails, the chat is aborted so that a late reply
     * finds nothing pending, and the whole camera is invalidated.
     */
    XmlChat sendTaskDemandCompletion(XmlMsgBuilder task) throws CamException, InterruptedException {
        XmlChat chat = sendTask(task, true);
        if (chat.waitForComplete(60000)) {
            return chat;
        }
        String errMsg = "Camera Rep failed to reply within a reasonable amount of time. Command was: " + chat.getMsg();
        this.chatMgr.abortChat(chat);
        throw invalidate(errMsg, null);
    }

    /**
     * Recycles the chat only on success. An error reply invalidates the camera and throws.
     */
    void sendTaskDemandSuccess(XmlMsgBuilder task) throws CamException, InterruptedException {
        XmlChat chat = sendTaskDemandCompletion(task);
        if (chat.wasSuccessful()) {
            chat.recycle();
            return;
        }
        throw invalidate("Camera Rep command failed unexpectedly. Command was: " + chat.getMsg(), null);
    }

    void sendTaskNoWait(XmlMsgBuilder task) {
        sendTask(task, false);
    }

    /**
     * Sends every settable field except the two the parser discards, without waiting for a reply.
     * The local params change only when a later heartbeat carries cognitionParams back.
     */
    public void setCognitionParams(CognitionParams cogParams) throws RbxGhostException {
        if (!isGhost()) {
            sendTaskNoWait(new XmlMsgBuilder().openElem(XmlLits.TAG_setCognitionParams).elemStr(XmlLits.TAG_brightObjects, cogParams.getBrightObjects() ? "true" : "false").elemFloat(XmlLits.TAG_thresholdGain, cogParams.getThresholdGain()).elemFloat(XmlLits.TAG_redGain, cogParams.getRedGain()).elemFloat(XmlLits.TAG_greenGain, cogParams.getGreenGain()).elemFloat(XmlLits.TAG_blueGain, cogParams.getBlueGain()).elemInt(XmlLits.TAG_bgPolyOrder, cogParams.getBgPolyOrder()).elemInt(XmlLits.TAG_minBlobPixels, cogParams.getMinBlobPixels()).elemInt(XmlLits.TAG_maxBlobPixels, cogParams.getMaxBlobPixels()).elemFloat(XmlLits.TAG_minBlobRatio, cogParams.getMinBlobRatio()).elemInt(XmlLits.TAG_maxFits, cogParams.getMaxFits()).elemInt(XmlLits.TAG_fitDisplayGain, cogParams.getFitDisplayGain()).closeElem(XmlLits.TAG_setCognitionParams));
            return;
        }
        throw new RbxGhostException();
    }

    void shutdown() {
        if (this.imgWorkState.setDying("External shut down.")) {
            shutdownInternal();
        }
    }

    /**
     * The crier and parser are stopped before the chats are aborted, so that threads blocked in
     * sendTaskDemandCompletion wake only once no further replies can be read. The camera is marked
     * dead last.
     */
    private void shutdownInternal() {
        String reasonExStr;
        String reasonStr = this.imgWorkState.getCauseOfDeathStr();
        Exception reasonEx = this.imgWorkState.getCauseOfDeathEx();
        if (reasonEx != null) {
            reasonExStr = reasonEx.getMessage();
        } else {
            reasonExStr = "";
        }
        Log.get().log(2, this, "", "Camera connection is shutting down due to the following reason: \n" + reasonStr + "\n" + reasonExStr);
        this.crier.shutdown(reasonStr, reasonEx);
        this.parser.shutdown();
        this.chatMgr.abortAll();
        this.imgWorkState.setDead();
    }

    /**
     * The parser must be running before open is sent because it reads the replies. Each handshake
     * step waits for ok and invalidates on failure or timeout. The ping average is cleared
     * afterward, dropping any samples taken during the handshake.
     */
    void startup() throws CamException, InterruptedException {
        synchronized (this.imgWorkState) {
            this.imgWorkState.setStarting();
            this.crier.startup();
            this.parser.startup();
            this.imgWorkState.setWorking();
        }
        initialOpenMsg();
        identifyCam();
        refreshAndWait();
        this.avgPingTime.clear();
    }

    /**
     * The subscription flag is set as soon as the request is sent; no reply is awaited.
     */
    public synchronized void subscribe(int type, int interval) throws RbxGhostException {
        if (!isGhost()) {
            if (interval > 0) {
                String typeAttr;
                if (type == SUBSCRIBE_SOURCE) {
                    typeAttr = "source";
                } else if (type == SUBSCRIBE_COGNITS) {
                    typeAttr = "cognits";
                } else {
                    throw new IllegalArgumentException("Unknown subscription type: " + type);
                }
                sendTaskNoWait(new XmlMsgBuilder().beginOpenElem(XmlLits.TAG_subscribe).attrStr(XmlLits.ATTR_type, typeAttr).attrInt(XmlLits.ATTR_interval, interval).endEmptyElem());
                this.subscribed |= type;
            } else {
                throw new IllegalArgumentException("Interval must be positive: " + interval);
            }
        } else {
            throw new RbxGhostException();
        }
    }

    public String toString() {
        return this.name;
    }

    /**
     * The flag is cleared even on a ghost camera, and the unsubscribe message is sent only while
     * the camera is not a ghost.
     */
    public synchronized void unsubscribe(int type) {
        String typeAttr;
        if (type == SUBSCRIBE_SOURCE) {
            typeAttr = "source";
        } else if (type == SUBSCRIBE_COGNITS) {
            typeAttr = "cognits";
        } else {
            throw new IllegalArgumentException("Unknown subscription type: " + type);
        }
        subscribed &= ~type;
        if (!isGhost()) {
            sendTaskNoWait(new XmlMsgBuilder().beginOpenElem(XmlLits.TAG_unsubscribe).attrStr(XmlLits.ATTR_type, typeAttr).endEmptyElem());
        }
    }

    /**
     * A width or height of 0 keeps the current size, and a null argument keeps the current field.
     * Both cognitsMod and srcMod take the same heartbeat mod, but each only changes when its data
     * arrived.
     */
    private void updateVision(int width, int height, CognitionParams newCognitParams, int[] newSegImg, Cognit[] newCognits, int newMod, int[] newSrcImg) {
        synchronized (this.dataLock) {
            if (width != 0) {
                this.imgWidth = width;
            }
            if (height != 0) {
                this.imgHeight = height;
            }
            if (newCognits != null) {
                this.visionCognits = newCognits;
                this.cognitsMod = newMod;
            }
            if (newSegImg != null) {
                this.visionSegImg = newSegImg;
            }
            if (newCognitParams != null) {
                this.cognitParams = newCognitParams;
            }
            if (newSrcImg != null) {
                this.srcImg = newSrcImg;
                this.srcMod = newMod;
            }
        }
    }
}
