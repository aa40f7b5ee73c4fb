/*
 * Connects one remote peer to the shared NxsUsbor over an XML message stream. Incoming bytes from
 * the Lexer are parsed on a dedicated thread by the inner parser, which sends each command to the
 * PodClerk for the named pod or to the usbor itself. Replies go out through the crier onto the
 * output stream. startup registers with the usbor and then starts the crier and then the parser.
 * Every teardown path (shutdown, invalidate, finalize) funnels into shutdownInternal. The parser
 * thread creates one PodClerk per pod when it begins running and shuts them down when its loop
 * ends.
 */
package com.altavio.usbor;

import com.altavio.internal.DefaultCrier;
import com.altavio.internal.Invalidatable;
import com.altavio.internal.Lexer;
import com.altavio.internal.Log;
import com.altavio.internal.MovingAvg;
import com.altavio.internal.NotNowException;
import com.altavio.internal.ParseError;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxOutputStream;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Rep;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.Token;
import com.altavio.internal.UsborException;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.AbstractXmlParser;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

public class UsborRep implements Rep, Invalidatable {

  ////////
  // Fields
  ////
  private final MovingAvg avgPingTime = new MovingAvg();
  private final DefaultCrier crier;
  private final String name;
  private final String nexwayLoc;
  private final UsborRepParser parser;
  private final String repName;
  private final WorkerState repState = new WorkerState();
  private final NxsUsbor usbor;


  ////////
  // Ctors
  ////
  public UsborRep(
      String repName, String nexwayLocation, Lexer lexer, 
      RbxOutputStream outStream, NxsUsbor theUsbor) {
    this.usbor = theUsbor;
    this.repName = repName;
    this.nexwayLoc = nexwayLocation;
    // Used as toString and as the suffix of both the crier and parser thread names, so log lines
    // and threads can be traced to one peer and location.
    this.name = "Usbor Rep for " + repName + " @ " + nexwayLocation;
    this.crier = new DefaultCrier(this, outStream, "Usbor-UsborRepCrier:" + this.name);
    this.parser = new UsborRepParser(lexer);
  }


  ////////
  // Methods
  ////
  public void cry(XmlMsgBuilder xmb) {
    this.crier.cry(xmb);
  }

  public void cry(byte[] b) {
    this.crier.cry(b);
  }

  byte[] encodeUtf8(XmlMsgBuilder xmb) {
    return this.crier.encodeUtf8(xmb);
  }

  /**
   * Relies on shutdownInternal's setDying guard, so running after an explicit shutdown or
   * invalidate is harmless.
   */
  public void finalize() {
    this.shutdown();
  }

  ////
  // Rep
  ////
  public String getName() {
    return this.name;
  }

  ////
  // Invalidatable
  ////
  public void invalidate(String causeStr, Exception causeEx) {
    // Reached from the parser thread on signOff or read failure, and from startup when
    // registration fails.
    shutdownInternal(causeStr, causeEx);
  }

  // Rep
  public boolean isAlive() {
    return this.repState.isAlive();
  }

  public void shutdown() {
    shutdownInternal("External shutdown.", null);
  }

  private void shutdownInternal(String causeStr, Exception causeEx) {
    // A false result from setDying ends the call here, which keeps the steps below from running
    // again when several shutdown paths meet.
    if (!this.repState.setDying(causeStr, causeEx)) return;
    Log.get().trace(this, "shutdownInternal", causeStr);
    // Order: leave the usbor first, then stop output, then the parser. When invalidate is called
    // from the parser thread itself, parser.shutdown skips waiting on its own thread.
    this.usbor.unregisterRep(this);
    this.crier.shutdown(causeStr, causeEx);
    this.parser.shutdown();
    this.repState.setDead();
    Log.get().trace(this, "shutdownInternal", "end");
  }

  public void startup() {
    Log.get().trace(this, "startup", "begin");
    try {
      // Holds repState's monitor across the whole start sequence; the parser is started last, so
      // commands are read only after the crier is up.
      synchronized (this.repState) {
        this.repState.setStarting();
        this.usbor.registerRep(this);
        this.crier.startup();
        this.parser.startup();
        this.repState.setWorking();
      }
    } catch (UsborException ex) {
      // Per this message, registerRep or a later step throws UsborException when the usbor is
      // going down; invalidate then tears down whatever had already started.
      invalidate("The Usbor was shut down while Rep was connecting to it.", ex);
    }
    Log.get().trace(this, "startup", "end");
  }

  public String toString() {
    return this.name;
  }


  /**
   * Reads top-level msg elements one after another on psrThread and runs each command element
   * inside them in order.
   */
  private class UsborRepParser extends AbstractXmlParser implements Runnable {

    ////////
    // Fields
    ////
    private final XmlMsgBuilder msgBuilder;
    /**
     * Id of the message being parsed; it is only meaningful when run's gotMsgId is true.
     */
    private int msgId;
    /**
     * Null until run starts; index i holds the clerk for podId i + 1.
     */
    private PodClerk[] podClerks;
    private final WorkerState psrState;
    private final Thread_cp psrThread;


    ////////
    // Ctors
    ////
    UsborRepParser(Lexer theLexer) {
      super(theLexer);
      this.psrState = new WorkerState();
      this.msgBuilder = new XmlMsgBuilder();
      this.podClerks = null;
      // The thread runs this object's run method once startup starts it.
      this.psrThread = new Thread_cp(this, "Usbor-UsborRepParser:" + UsborRep.this.name);
    }


    ////////
    // Methods
    ////
    private void createPodClerks() {
      // Takes a snapshot of the usbor's pods at thread start; each clerk is started before it is
      // stored.
      Pod[] pods = UsborRep.this.usbor.getPods();
      this.podClerks = new PodClerk[pods.length];
      for (int ii = 0; ii < pods.length; ++ii) {
        PodClerk pm = new PodClerk(UsborRep.this, pods[ii],
            UsborRep.this.repName, UsborRep.this.nexwayLoc);
        pm.startup();
        this.podClerks[ii] = pm;
      }
    }

    private void destroyPodClerks() {
      for (int ii = 0; ii < this.podClerks.length; ++ii) {
        this.podClerks[ii].shutdown();
        this.podClerks[ii] = null;
      }
      this.podClerks = null;
    }

    /**
     * Example with 3 pods: podId 1 maps to index 0 and podId 3 to index 2, while 0 or 4 gives
     * null.
     */
    private PodClerk getPodClerk(int podId) {
      // podId is 1-based instead of 0-based.
      if (podId >= 1 && podId <= this.podClerks.length) {
        return this.podClerks[podId - 1];
      }
      return null;
    }

    ////
    // parse
    ////

    void parseAckFlush() throws RbxParseException, UsborException, RbxIOException {
      // Like the handlers below, this parses the whole element before acting, so a malformed
      // element never reaches the clerk.
      PodClerk pc = parseDemandPod();
      parseDemandEndEmptyElem();
      pc.ackFlush();
    }

    void parseAssignMainScript()
        throws RbxParseException, NotNowException, UsborException,
               RbxIOException {
      PodClerk pc = parseDemandPod();
      int seq = parseDemandAttrInt(XmlLits.ATTR_seq);
      String scriptName = parseDemandAttrStr(XmlLits.ATTR_scriptName);
      parseDemandEndOpenElem();
      // The script text is the element's character data, followed by the matching close tag.
      String script = parseDemandPCDataStr();
      parseDemandCloseElem(XmlLits.TAG_assignMainScript);
      pc.assignMainScript(seq, scriptName, script);
    }

    private PodClerk parseDemandPod()
        throws RbxIOException, RbxParseException {
      int podId = parseDemandAttrInt(XmlLits.ATTR_podId);
      PodClerk clerk = getPodClerk(podId);
      if (clerk == null) {
        // An unknown or out-of-range id is reported through throwError with INVALID_POD_ID and the
        // id as the token.
        throwError(ParseError.INVALID_POD_ID, String.valueOf(podId));
      }
      return clerk;
    }

    void parseIdentifyUsbor()
        throws RbxIOException, RbxParseException {
      parseDemandEndEmptyElem();
      // msgBuilder is reused for every reply this parser sends.
      UsborRep.this.usbor.buildIdentityMsg(this.msgBuilder);
      UsborRep.this.cry(this.msgBuilder);
    }

    void parsePause()
        throws RbxParseException, NotNowException, UsborException, RbxIOException,
               InterruptedException {
      PodClerk pc = parseDemandPod();
      parseDemandEndEmptyElem();
      pc.pauseDevicePod();
    }

    void parsePing()
        throws RbxIOException, RbxParseException {
      // The peer's own time attribute is echoed unchanged in the pong, so the peer can compute its
      // round trip.
      long pingTimeReceived = parseDemandAttrLong(XmlLits.ATTR_time);
      parseDemandEndEmptyElem();
      UsborRep.this.cry(this.msgBuilder.openMsg()
          .beginOpenElem(XmlLits.TAG_pong)
            .attrLong(XmlLits.ATTR_time, pingTimeReceived)
            .endEmptyElem()
          .closeMsg());
    }

    void parsePong()
        throws RbxIOException, RbxParseException {
      long pingTime = parseDemandAttrLong(XmlLits.ATTR_time);
      parseDemandEndEmptyElem();
      // The time attribute is this side's earlier timestamp echoed back. Example: sent at 1000,
      // now 1040, so 40 is added; zero or negative results are dropped.
      long roundTripTime = RbxUtil.getTimestamp() - pingTime;
      if (roundTripTime > 0) {
        UsborRep.this.avgPingTime.add(roundTripTime);
      }
    }

    void parsePowerServos()
        throws RbxParseException, UsborException, RbxIOException,
               InterruptedException {
      PodClerk pc = parseDemandPod();
      String sOnOff = parseDemandAttrStr(XmlLits.ATTR_value);
      // Only the exact strings "on" and "off" are accepted; anything else, including "On", reports
      // ON_OFF_EXPECTED.
      boolean bOnOff = false;
      if (sOnOff.equals("on"))
          bOnOff = true;
      else if (!sOnOff.equals("off"))
          throwError(ParseError.ON_OFF_EXPECTED, sOnOff);
      parseDemandEndEmptyElem();
      pc.powerServos(bOnOff);
    }

    void parseRefreshPod()
        throws UsborException, RbxIOException, RbxParseException, InterruptedException {
      PodClerk pc = parseDemandPod();
      parseDemandEndEmptyElem();
      pc.refreshPod();
    }

    void parseRefreshUsbor()
        throws UsborException, RbxIOException, RbxParseException, InterruptedException {
      parseDemandEndEmptyElem();
      UsborRep.this.usbor.refresh();
    }

    void parseRunMainLines()
        throws RbxParseException, NotNowException, UsborException, RbxIOException {
      PodClerk pc = parseDemandPod();
      int seq = parseDemandAttrInt(XmlLits.ATTR_seq);
      int startLine = parseDemandAttrInt(XmlLits.ATTR_startLine);
      int endLine = parseDemandAttrInt(XmlLits.ATTR_endLine);
      parseDemandEndEmptyElem();
      pc.runMainLines(seq, startLine, endLine);
    }

    void parseRunMainMacro()
        throws RbxParseException, NotNowException, UsborException, RbxIOException {
      PodClerk pc = parseDemandPod();
      int seq = parseDemandAttrInt(XmlLits.ATTR_seq);
      String macroName = parseDemandAttrStr(XmlLits.ATTR_macroName);
      int macroIter = parseDemandAttrInt(XmlLits.ATTR_macroIter);
      parseDemandEndEmptyElem();
      pc.runMainMacro(seq, macroName, macroIter);
    }

    void parseRunQuickScript()
        throws RbxParseException, NotNowException, UsborException, RbxIOException {
      PodClerk pc = parseDemandPod();
      int seq = parseDemandAttrInt(XmlLits.ATTR_seq);
      String scriptName = parseDemandAttrStr(XmlLits.ATTR_scriptName);
      parseDemandEndOpenElem();
      String script = parseDemandPCDataStr();
      parseDemandCloseElem(XmlLits.TAG_runQuickScript);
      pc.runQuickScript(seq, scriptName, script);
    }

    void parseRunTeachCommand()
        throws RbxParseException, NotNowException, UsborException, RbxIOException,
               InterruptedException {
      PodClerk pc = parseDemandPod();
      parseDemandEndOpenElem();
      String cmd = parseDemandPCDataStr();
      parseDemandCloseElem(XmlLits.TAG_runTeachCommand);
      pc.runTeachCmd(cmd);
    }

    void parseSetPhbInterval()
        throws UsborException, RbxIOException, RbxParseException, InterruptedException {
      int value = parseDemandAttrInt(XmlLits.ATTR_value);
      parseDemandEndEmptyElem();
      // Both heartbeat handlers make the same usbor call; only the tag literal passed selects
      // which interval is set.
      UsborRep.this.usbor.setHeartbeatInterval(XmlLits.TAG_propertyHbInt, value);
    }

    void parseSetShbInterval()
        throws UsborException, RbxIOException, RbxParseException, InterruptedException {
      int value = parseDemandAttrInt(XmlLits.ATTR_value);
      parseDemandEndEmptyElem();
      UsborRep.this.usbor.setHeartbeatInterval(XmlLits.TAG_sensorHbInt, value);
    }

    private void parseSignOff()
        throws RbxIOException, RbxParseException {
      String reason = parseGetOptionalAttrStr(XmlLits.ATTR_reason);
      String reasonEx = parseGetOptionalAttrStr(XmlLits.ATTR_reasonEx);
      parseDemandEndEmptyElem();
      // Example with reason "quit" and no reasonEx: "Connection closed by peer.\n Reason: quit".
      String msg = "Connection closed by peer.\n Reason: ";
      msg += (reason != null ? reason : "unknown");
      if (reasonEx != null) msg += "\n ReasonEx: " + reasonEx;
      // Runs on the parser thread, so shutdownInternal reaches this parser's shutdown on its own
      // thread.
      UsborRep.this.invalidate(msg, null);
    }

    void parseStop()
        throws RbxParseException, NotNowException, UsborException, RbxIOException,
               InterruptedException {
      PodClerk pc = parseDemandPod();
      parseDemandEndEmptyElem();
      pc.stopPodCmd();
    }

    void parseUnpause()
        throws RbxParseException, NotNowException, UsborException, RbxIOException,
               InterruptedException {
      PodClerk pc = parseDemandPod();
      parseDemandEndEmptyElem();
      pc.unpauseDevicePod();
    }


    ////
    // Runnable
    ////
    public void run() {
      Token elemTag;
      // alreadyGotBeginOpenMsg is set when the resync loop below has already consumed the next msg
      // open token, so the following pass must not demand it again.
      boolean alreadyGotBeginOpenMsg = false, gotMsgId = false;

      try {
        createPodClerks();
        while (this.psrState.isAlive()) {
          try {
            gotMsgId = false;
            // <msg
            if (!alreadyGotBeginOpenMsg) {
              // Marks the lexer at the start of each fresh message.
              this.lexer.mark();
              parseDemandBeginOpenElem(XmlLits.TAG_msg);
            }
            alreadyGotBeginOpenMsg = false;
            // The id is optional; a message without one gets neither an ok reply nor an error
            // reply.
            if (isNextToken(XmlLits.ATTR_id)) {
              this.msgId = parseDemandAttrInt(XmlLits.ATTR_id);
              gotMsgId = true;
            }

            // ... end of <msg>
            parseDemandEndOpenElem();

            // <command...
            while (this.psrState.isAlive()) {
              // Reads command elements until a null tag ends this msg; an exception leaves the
              // rest of the message unprocessed.
              elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_msg);
              if (elemTag == null) break;
              if (elemTag.matches(XmlLits.TAG_runTeachCommand)) {
                parseRunTeachCommand();
              } else if (elemTag.matches(XmlLits.TAG_runQuickScript)) {
                parseRunQuickScript();
              } else if (elemTag.matches(XmlLits.TAG_runMainLines)) {
                parseRunMainLines();
              } else if (elemTag.matches(XmlLits.TAG_runMainMacro)) {
                parseRunMainMacro();
              } else if (elemTag.matches(XmlLits.TAG_assignMainScript)) {
                parseAssignMainScript();
              } else if (elemTag.matches(XmlLits.TAG_stop)) {
                parseStop();
              } else if (elemTag.matches(XmlLits.TAG_pause)) {
                parsePause();
              } else if (elemTag.matches(XmlLits.TAG_unpause)) {
                parseUnpause();
              } else if (elemTag.matches(XmlLits.TAG_powerServos)) {
                parsePowerServos();
              } else if (elemTag.matches(XmlLits.TAG_ackFlush)) {
                parseAckFlush();
              } else if (elemTag.matches(XmlLits.TAG_setPhbInterval)) {
                parseSetPhbInterval();
              } else if (elemTag.matches(XmlLits.TAG_setShbInterval)) {
                parseSetShbInterval();
              } else if (elemTag.matches(XmlLits.TAG_refreshPod)) {
                parseRefreshPod();
              } else if (elemTag.matches(XmlLits.TAG_refreshUsbor)) {
                parseRefreshUsbor();
              } else if (elemTag.matches(XmlLits.TAG_identifyUsbor)) {
                parseIdentifyUsbor();
              } else if (elemTag.matches(XmlLits.TAG_ping)) {
                parsePing();
              } else if (elemTag.matches(XmlLits.TAG_pong)) {
                parsePong();
              } else if (elemTag.matches(XmlLits.TAG_signOff)) {
                parseSignOff();
              } else {
                // Any other tag is reported as XML_UNEXPECTED_ELEMENT and handled by the catch
                // below.
                throwError(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
              }
            }

            // The ok reply is sent only after every command in the message has run without a parse
            // or NotNow error.
            if (gotMsgId) {
              UsborRep.this.cry(this.msgBuilder.openMsg(this.msgId)
                  .emptyElem(XmlLits.TAG_ok)
                  .closeMsg());
            }

          } catch (RbxParseException ex) {

            // send error <msg>...
            int code = ex.getParseError().getErrorCode();
            int pos = ex.getPos();
            String token = ex.getToken();
            // With verboseXml off, the error reply carries only the code, position and token.
            String errText = UsborManager.verboseXml ? ex.getMessage() : null;
            if (gotMsgId) {
              UsborRep.this.cry(this.msgBuilder
                  .errorMsg(this.msgId, code, pos, token, errText));
            }

            // ...seek to next toplevel <msg>
            do {
              if (!this.psrState.isAlive()) break;
              this.lexer.dumpTilChar('<');
              this.lexer.markPlusOne();
              elemTag = parseGetNextToken();
              if (elemTag.matches(XmlLits.TAG_msg)) {
                alreadyGotBeginOpenMsg = true;
              }
            } while (!elemTag.matches(XmlLits.TAG_msg));

          } catch (NotNowException ex) {

            // send error <msg> (with no token)
            int errCode = ParseError.NOT_NOW_RESYNC.getErrorCode();
            String errText = UsborManager.verboseXml
                ? ParseError.NOT_NOW_RESYNC.getErrorText()
                : null;
            // A NotNowException in a message with an id gets an error reply with the NOT_NOW_RESYNC
            // code and no token. The rest of the message is then skipped as for a parse error.
            if (gotMsgId) {
              UsborRep.this.cry(this.msgBuilder
                  .errorMsg(this.msgId, errCode, this.lexer.getTokenPos(), null, errText));
            }

            // ...seek to next toplevel <msg>
            do {
              if (!this.psrState.isAlive()) break;
              this.lexer.dumpTilChar('<');
              this.lexer.markPlusOne();
              elemTag = parseGetNextToken();
              if (elemTag.matches(XmlLits.TAG_msg)) {
                alreadyGotBeginOpenMsg = true;
              }
            } while (!elemTag.matches(XmlLits.TAG_msg));

          }
        }
      } catch (UsborException ex) {
        // cleanly exit
      } catch (InterruptedException ex) {
        // cleanly exit
      } catch (RbxIOException ex) {
        UsborRep.this.invalidate("Error reading from input stream", ex);
      }
      // Reached after any of the caught exits or after psrState stops being alive.
      destroyPodClerks();
    }

    void shutdown() {
      // A false result from setDying ends the call, so the halt and wait below are not repeated.
      if (!this.psrState.setDying()) return;
      Log.get().trace(this, "shutdown", "begin");
      this.psrThread.halt();
      // Closing input lets a read blocked in the lexer return so the thread can see the halt.
      this.lexer.closeInput();
      try {
        // Waiting on its own thread would just time out, so the parser thread skips the wait when
        // it shuts itself down.
        if (!this.psrThread.isCurrentThread()) {
          this.psrThread.waitUntilHalted(500);
        }
      } catch (InterruptedException ex) {
        // Restores the interrupt status that the caught exception cleared.
        Thread_cp.interruptCurrent();
      }
      this.psrState.setDead();
      Log.get().trace(this, "shutdown", "end");
    }

    void startup() {
      Log.get().trace(this, "startup", "begin");
      synchronized (this.psrState) {
        this.psrState.setStarting();
        // The thread is started while psrState's monitor is held, and the state becomes working
        // before the monitor is released.
        this.psrThread.start();
        this.psrState.setWorking();
      }
      Log.get().trace(this, "startup", "end");
    }

    public String toString() {
      return UsborRep.this.toString() + "-Parser";
    }

  }

}
