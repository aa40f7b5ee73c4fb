/*
 * Serves one client connection with two threads that share one crier writing to the client's
 * output stream. The parser thread reads msg elements from the lexer and answers each inner
 * element. The heartbeat thread sends a nexusHeartbeat message at a set interval, carrying the
 * device, camera and rep lists built by their managers against saved change counters. startup
 * registers the rep with Nexus and then starts the crier, parser and heartbeat in that order.
 * Sign-off, read errors, finalization and external shutdown all lead to shutdownInternal, which
 * unregisters the rep and stops the heartbeat, crier and parser.
 */
package com.altavio.nexus;

import com.altavio.camera.CamManager;
import com.altavio.internal.DefaultCrier;
import com.altavio.internal.Invalidatable;
import com.altavio.internal.Lexer;
import com.altavio.internal.Log;
import com.altavio.internal.MovingAvg;
import com.altavio.internal.ParseError;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxOutputStream;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Rep;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.Token;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.AbstractXmlParser;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.usbor.UsborManager;

class NexusRep implements Rep, Invalidatable {
  
  /**
   * The average round-trip time for ping-pongs to this rep.
   */
  private final MovingAvg avgPingTime = new MovingAvg();
  
  private final String clientLoc;
  private final String clientName;
  /**
   * Shared by the parser's replies and the heartbeat, so messages from both threads reach the
   * client through this one crier.
   */
  private final DefaultCrier crier;
  private final NexusRepHeartbeat heartbeat;
  private final String name;
  private final NexusRepParser parser;
  private final WorkerState repState = new WorkerState();
  
  /**
   * Creates a rep for the given client connection.
   */
  NexusRep(String clientName, String clientLocation, Lexer lexer,
                 RbxOutputStream outStream) {
    this.clientName = clientName;
    this.clientLoc = clientLocation;
    // The name must be set before the parser and heartbeat are built, because their constructors
    // put NexusRep.this.name into their thread names.
    this.name = "Nexus Rep for " + clientName + " @ " + clientLocation;
    crier = new DefaultCrier(this, outStream,
                             "Usbor-NexusRepCrier:" + name);
    parser = new NexusRepParser(lexer);
    heartbeat = new NexusRepHeartbeat();
  }

  /**
   * Used by the heartbeat and parser for built XML messages; the byte[] overload below is open to
   * the rest of the package for ready-made bytes.
   */
  private void cry(XmlMsgBuilder xmb) {
    crier.cry(xmb);
  }
    
  void cry(byte[] b) {
    crier.cry(b);
  }
    
  /**
   * Runs through the same setDying gate as the other shutdown paths, so a rep that has already
   * been shut down goes no further here.
   */
  public void finalize() {
    shutdownInternal("Object finalized", null);
  }
  
  public String getName() {
    return name;
  }
  
  public void invalidate(String causeStr, Exception causeEx) {
    shutdownInternal(causeStr, causeEx);
  }
  
  public boolean isAlive() {
    return repState.isAlive();
  }
  
  public void shutdown() {
    shutdownInternal("External shutdown.", null);
  }
  
  private void shutdownInternal(String causeStr, Exception causeEx) {
    // Every shutdown path ends here, and setDying decides whether this call goes on; when it
    // returns false the method returns at once.
    if (!repState.setDying(causeStr, causeEx)) {
      return;
    }
    Log.get().trace(this, "shutdownInternal", "begin - " + causeStr);
    // Unregisters before stopping the workers.
    Nexus.get().unregisterRep(this);
    heartbeat.shutdown();
    crier.shutdown(causeStr, causeEx);
    // The parser is stopped last; if this call runs on the parser thread itself (sign-off or read
    // error), the parser's isCurrentThread check keeps it from waiting on its own thread.
    parser.shutdown();
    repState.setDead();
    Log.get().trace(this, "shutdownInternal", "end");
  }
  
  public void startup() {
    Log.get().trace(this, "startup", "begin");
    // setStarting through setWorking run under the repState lock, so other code that locks
    // repState never sees the rep half started.
    synchronized(repState) {
      repState.setStarting();
      Nexus.get().registerRep(this);
      crier.startup();
      parser.startup();
      heartbeat.startup();
      repState.setWorking();
    }
    Log.get().trace(this, "startup", "end");
  }
  
  public String toString() {
    return name;
  }
  
  /**
   * Sends heartbeats on its own thread; the parser thread also calls forceNhb and setIntervalMs on
   * it, so its shared state is guarded by this object's monitor.
   */
  private class NexusRepHeartbeat implements Runnable {
    private static final int DEFAULT_INTERVAL_MS = 1000;
    
    /**
     * The number of milliseconds between heartbeat messages.
     */
    private int hbIntervalMs = DEFAULT_INTERVAL_MS;
    
    /**
     * The heartbeat state, used for shutting down in a controlled manner.
     */
    private final WorkerState hbState = new WorkerState();
    
    /**
     * The heartbeat Thread_cp object.
     */
    private final Thread_cp hbThread;
    
    /**
     * The message builder used to build heartbeat messages.
     */
    private final XmlMsgBuilder msgBuilder;
    
    NexusRepHeartbeat() {
      msgBuilder = new XmlMsgBuilder();
      hbThread = new Thread_cp(this,
                               "Usbor-NexusRepHeartbeat:" + name);
    }
    
    /**
     * Each manager gets the counter from the last beat and returns a new one, which is saved so
     * the next beat compares against it. Being synchronized keeps a forced beat from the parser
     * thread and a timed beat from mixing up msgBuilder or the counters.
     */
    synchronized void cryNhb() {
      XmlMsgBuilder msg = msgBuilder.openMsg().
                            openElem(XmlLits.TAG_nexusHeartbeat);
      prevUsborListMod =
        UsborManager.get().buildUsborListXmlIfDiff(msg, prevUsborListMod);
      prevCamListMod =
        CamManager.get().buildUsborListXmlIfDiff(msg, prevCamListMod);
      prevRepListMod =
        Nexus.get().buildRepListXmlIfDiff(msg, prevRepListMod);
      msg.closeElem(XmlLits.TAG_nexusHeartbeat).closeMsg();
      cry(msg);
    }
    
    synchronized void forceNhb() {
      // Setting the counters to zero makes each list compare as changed, so all three lists are
      // rebuilt unless a manager's own counter is also zero.
      prevUsborListMod = 0;
      prevCamListMod = 0;
      prevRepListMod = 0;
      cryNhb();
    }
    
    synchronized int getIntervalMs() {
      return hbIntervalMs;
    }
    
    public void run() {
      try {
	while (hbState.isAlive()) {
	  // The thread sleeps before each beat, so the first beat comes one interval after startup,
	  // and the interval is read again on every pass, so a new one applies from the next sleep.
	  Thread_cp.sleep(getIntervalMs());
	  cryNhb();
	}
      }
      catch (InterruptedException ex) {
      }
    }
    
    synchronized void setIntervalMs(int newIntervalMs) {
      // A negative value falls back to the 1000 ms default; zero is kept as given.
      if (newIntervalMs < 0) {
	hbIntervalMs = DEFAULT_INTERVAL_MS;
      }
      else {
	hbIntervalMs = newIntervalMs;
      }
    }
    
    void shutdown() {
      if (!hbState.setDying()) {
	return;
      }
      Log.get().trace(this, "shutdown", "begin");
      try {
        hbThread.halt();
	// When shutdown runs on the heartbeat thread itself, it does not wait, since that thread
	// cannot wait for its own halt.
	if (!hbThread.isCurrentThread()) {
          hbThread.waitUntilHalted();
        }
      }
      catch (InterruptedException ex) {
        // Sets the interrupt flag again so callers up the stack can still see the interrupt.
        Thread_cp.interruptCurrent();
      }
      hbState.setDead();
      Log.get().trace(this, "shutdown", "end");
    }
    
    void startup() {
      Log.get().trace(this, "startup", "begin");
      // setStarting, starting the thread and setWorking run together under the hbState lock.
      synchronized(hbState) {
	hbState.setStarting();
	hbThread.start();
	hbState.setWorking();
      }
      Log.get().trace(this, "startup", "end");
    }
    
    public String toString() {
      return NexusRep.this.toString() + "-NexusHeartbeat";
    }
    
    //////////////////////////////////////
    // Implementation
    
    private int prevUsborListMod = 0;
    private int prevCamListMod = 0;
    private int prevRepListMod = 0;
    
  }
  
  private class NexusRepParser extends AbstractXmlParser
                               implements Runnable {
    
    /**
     * The parser state, used for shutting down in a controlled manner.
     */
    private final WorkerState psrState = new WorkerState();
    
    /**
     * The parser Thread_cp object.
     */
    private final Thread_cp psrThread;
    
    /**
     * The message builder used to build XML messages.
     */
    private final XmlMsgBuilder msgBuilder;
    
    /**
     * Keep track of the current message id.
     */
    private int msgId;
    
    NexusRepParser(Lexer theLexer) {
      super(theLexer);
      msgBuilder = new XmlMsgBuilder();
      psrThread = new Thread_cp(this,
                                "Usbor-NexusRepParser:" + NexusRep.this.name);
    }
    
    /////////////////////
    // Response builders
    
    void parseIdentifyNexus() throws RbxIOException, RbxParseException {
      Log.get().trace(this, "identifyNexus");
      parseDemandEndEmptyElem();
      NexusRep.this.cry(Nexus.get().buildIdentityMsg(msgBuilder));
    }
    
    void parsePing() throws RbxIOException, RbxParseException {
      // The peer's time attribute is sent back unchanged in the pong, so the peer can work out its
      // own round trip.
      long pingTimeReceived = parseDemandAttrLong(XmlLits.ATTR_time);
      parseDemandEndEmptyElem();
      NexusRep.this.cry(msgBuilder.openMsg().
            beginOpenElem(XmlLits.TAG_pong).
              attrLong(XmlLits.ATTR_time, pingTimeReceived).
            endEmptyElem().
          closeMsg());
    }
    
    void parsePong() throws RbxIOException, RbxParseException {
      long pingTime = parseDemandAttrLong(XmlLits.ATTR_time);
      parseDemandEndEmptyElem();
      // Round trip is the current timestamp minus the time this side sent; for example, sent at
      // 1000 and received at 1040 adds 40 to the average. Results of zero or less are dropped.
      long roundTripTime = RbxUtil.getTimestamp() - pingTime;
      if (roundTripTime > 0) {
        avgPingTime.add(roundTripTime);
      }
    }
    
    void parseRefreshNexus() throws RbxIOException, RbxParseException {
      parseDemandEndEmptyElem();
      heartbeat.forceNhb();
    }
    
    void parseSetNhbInterval() throws RbxIOException, RbxParseException {
      Log.get().trace(this, "setNhbInterval");
      int value = parseDemandAttrInt(XmlLits.ATTR_value);
      // The value is in tens of milliseconds: 100 gives the minimum of 1000 ms and 150 gives 1500
      // ms. A smaller value throws before the element end is read, which sends the parser into
      // resynchronizing.
      if (value < 100) {
	throw new RbxParseException(ParseError.INVALID_NUMBER,
				    String.valueOf(value));
      }
      parseDemandEndEmptyElem();
      heartbeat.setIntervalMs(value * 10);
    }
    
    private void parseSignOff() throws RbxIOException, RbxParseException {
      String reason = parseGetOptionalAttrStr(XmlLits.ATTR_reason);
      String reasonEx = parseGetOptionalAttrStr(XmlLits.ATTR_reasonEx);
      parseDemandEndEmptyElem();
      String msg = "Connection closed by peer.\n Reason: ";
      msg += (reason != null ?
              reason :
              "unknown");
      if (reasonEx != null) {
        msg += "\n ReasonEx: " + reasonEx;
      }
      // This runs on the parser thread, so shutdownInternal stops the parser without waiting for
      // itself.
      NexusRep.this.invalidate(msg, null);
    }
    
    public void run() {
      // Set after resynchronizing, when the msg tag has already been read, so the next pass skips
      // reading it again.
      boolean alreadyGotBeginOpenMsg = false;
      boolean gotMsgId = false;
      try {
        mainLoop:
        while (psrState.isAlive()) {
          // Catch message-level parse errors
          try {
            
            //////////////////////////
            // Initialize Msg element
            gotMsgId = false;
            if (!alreadyGotBeginOpenMsg) {
              lexer.mark();
              parseDemandBeginOpenElem(XmlLits.TAG_msg);
            }
            alreadyGotBeginOpenMsg = false;
            // The id is optional; without one, the message gets neither an ok nor an error reply.
            if (isNextToken(XmlLits.ATTR_id)) {
              msgId = parseDemandAttrInt(XmlLits.ATTR_id);
              gotMsgId = true;
            }
            parseDemandEndOpenElem();
            
            ///////////////////////
            // Iterate inner Elems
            Token elemTag;
            // parseDemandInnerElemOrClose returns null at the closing msg tag, which ends this
            // message.
            while (psrState.isAlive() &&
                   (elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_msg)) != null) {
              
              // Use a stack of chatty if/else statement to improve readability.
              if (elemTag.matches(XmlLits.TAG_refreshNexus)) {
                parseRefreshNexus();
              }
              else if (elemTag.matches(XmlLits.TAG_identifyNexus)) {
                parseIdentifyNexus();
              }
              else if (elemTag.matches(XmlLits.TAG_setNhbInterval)) {
                parseSetNhbInterval();
              }
              else if (elemTag.matches(XmlLits.TAG_ping)) {
                parsePing();
              }
              else if (elemTag.matches(XmlLits.TAG_pong)) {
                parsePong();
              }
              else if (elemTag.matches(XmlLits.TAG_signOff)) {
                parseSignOff();
              }
              else {
                throwError(ParseError.XML_UNEXPECTED_ELEMENT,
                           elemTag);
              }
              
            } // end innerElement loop
            
            ///////////////////////
            // Ack
            
            if(gotMsgId){
              // The ok is sent only after every inner element has been handled; an error part way
              // through goes to the catch instead.
              NexusRep.this.cry(msgBuilder.openMsg(msgId).
                    emptyElem(XmlLits.TAG_ok).
                  closeMsg());
            }
          
          } // end try
          
          // Catch and report parsing errors
          catch (RbxParseException ex) {
            int code = ex.getParseError().getErrorCode();
            int pos = ex.getPos();
            String token = ex.getToken();
             
            // The error text is only sent when verbose XML is enabled;
            // otherwise the client gets just the code.
            String errText = (UsborManager.verboseXml ? ex.getMessage() : null);
          
            // only send an errorMsg if the client sent a messageID
            if (gotMsgId) {
              // If the error came before the id was read, gotMsgId is still false and the client
              // gets nothing back.
              NexusRep.this.cry(msgBuilder.errorMsg(msgId, code, pos, token, errText));
            }
            
            // Now we must resynchronize with the stream in order to continue.
            // Scan input until we find the beginning of the next msg: dump
            // everything up to the next "<", mark the position after it, and
            // check whether the following token is "msg".  Repeat until it
            // is, or until the parser is shut down.
            Token tkn;
            do {
              if (!psrState.isAlive()) {
                // Once the parser is dying, continuing the outer loop checks its condition again,
                // which is now false, so run ends.
                continue mainLoop;
              }
              lexer.dumpTilChar('<');
              lexer.markPlusOne();
              tkn = parseGetNextToken();
            } while (!tkn.matches(XmlLits.TAG_msg));
            
            // "msg" has already been read, so just pretend we read its
            // begin tag.
            alreadyGotBeginOpenMsg = true;
            
          } // end catch RbxParseException
          
        } // end while WorkerState.isAlive()
        
      } // end try
      
      // Catch and report any IO errors
      catch (RbxIOException ex) {
        // Covers read failures, and also reads stopped when shutdown closes the input; in that
        // case shutdownInternal has already begun, and setDying decides whether this call does
        // anything.
        NexusRep.this.invalidate("Error reading from input stream", ex);
      }
      
      /////////////
      // Clean up
      
      Log.get().trace(this, "run", "end");
      
    } // end run()
    
    void shutdown() {
      if (!psrState.setDying()) {
	return;
      }
      Log.get().trace(this, "shutdown", "begin");
      // Input is closed before the halt, so a parser thread blocked reading the lexer is cut off
      // from its stream rather than left waiting for more bytes.
      lexer.closeInput(); 
      psrThread.halt();
      try {
        if (!psrThread.isCurrentThread()) { 
          psrThread.waitUntilHalted();
        }
      }
      catch (InterruptedException ex) {
        Thread_cp.interruptCurrent();
      }
      psrState.setDead();
      Log.get().trace(this, "shutdown", "end");
    }
    
    void startup() {
      Log.get().trace(this, "startup", "begin");
      // Starts the thread while holding the psrState lock, the same way the heartbeat does.
      synchronized(psrState) {
	psrState.setStarting();
	psrThread.start();
	psrState.setWorking();
      }
      Log.get().trace(this, "startup", "end");
    }

    public String toString() {
      return NexusRep.this.toString() + "-Parser";
    }
    
  } // end NexusRepParser class
  
}
