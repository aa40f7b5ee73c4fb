package com.altavio.nexus;

import com.altavio.camera.Cam;
import com.altavio.camera.CamManager;
import com.altavio.camera.CamRep;
import com.altavio.internal.CamException;
import com.altavio.internal.Log;
import com.altavio.internal.ParseError;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxOutputStream;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxReader;
import com.altavio.internal.RbxRuntimeException;
import com.altavio.internal.Rep;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.Token;
import com.altavio.internal.UsborException;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.AbstractXmlParser;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.usbor.NxsUsbor;
import com.altavio.usbor.UsborManager;
import com.altavio.usbor.UsborRep;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

// InitRep is a Rep that doesn't maintain a connection. It accepts
// an open command and connects up a nexus, usbor or camera Rep to
// handle it.
class InitRep implements Rep
{
    private final InitRepParser parser;
    private final RbxOutputStream outStream;
    private final String clientLoc; // client endpoint of connection
    private final String name;
    private final WorkerState repState = new WorkerState();
    /**
     * Written by the parser thread and read by whichever thread calls shutdown. Once true, the
     * streams belong to the new Rep and must stay open.
     */
    private volatile boolean initSuccess;
    
    InitRep(String clientLocation, RbxReader inReader, 
	    RbxOutputStream outStream)
    {
       	this.clientLoc = clientLocation;
	this.name = "Init Rep for " + clientLocation;
	this.outStream = outStream;
	this.parser = new InitRepParser(inReader);
	this.initSuccess = false;
    }

    // A UTF-8 encoder
    private static final CharsetEncoder utf8Encoder =
	Charset.forName("UTF-8").newEncoder()
	.onMalformedInput(CodingErrorAction.REPLACE)
	.onUnmappableCharacter(CodingErrorAction.REPLACE);
    
    private void cryImmediate(XmlMsgBuilder xmb) throws RbxIOException {
	CharBuffer cb = CharBuffer.wrap(xmb.getStringBuffer());
	byte[] msgBytes;
	synchronized (utf8Encoder) {
	    try {
		ByteBuffer bb = utf8Encoder.encode(cb);
		// The buffer may be larger than the encoded text, so exactly limit() bytes are copied.
		msgBytes = new byte[bb.limit()];
		bb.get(msgBytes, 0, msgBytes.length);
	    } catch(CharacterCodingException ex) {
		// this can't happen
		throw new RbxRuntimeException(ex);
	    }
	}
		
	// Flushed at once so the client receives each reply before the new Rep starts.
	outStream.write(msgBytes);
	outStream.flush();
    }

    protected void finalize() {
	shutdown();
    }

    public String getName() {
	return name;
    }

    public boolean isAlive() {
	return parser.psrState.isAlive();
    }

    public void shutdown() {
	// Only the first caller for which setDying succeeds continues; later calls, including the one
	// from finalize, return at once.
	if (!repState.setDying())
	    return;
	Log.get().trace(this, "shutdown", "begin");

	parser.shutdown(); // do a quick shutdown

	// need to close outstream here if init didn't successfully
	// complete
	if (!initSuccess) {
	    Log.get().trace(this, "shutdown", "Closing outStream");            
	    outStream.close();
	}

	repState.setDead();
	Log.get().trace(this, "shutdown", "end");
    }

    public void startup() {
	Log.get().trace(this, "startup", "begin");
	// Holding the lock makes the starting, thread-launch and working steps one unit for others
	// that synchronize on repState.
	synchronized (repState)
	  {
	    repState.setStarting();

	    parser.startup();
	    
	    repState.setWorking();
	  }
	Log.get().trace(this, "startup", "end");
    }

    public String toString()
    {
	return name;
    }

    // Protocol
    //
    // [In]  open -> //msg/open/
    // [Out] openAck -> //msg/openAck/(usbor|camera|nexus) + repName attr
    //                  This does not close out the command transaction.
    //                  However, it will subsequently trigger the
    //                  creation of the new Rep.
    // [Out] error if the usbor or camera is not found
    // [Out] ok to close-out the msg transaction. (message ID of open cmd)
   
    // InitRepParser accepts a connection and reads the first message
    // received. From this it initializes up an actual new component
    // Rep and registers it with the Nexus.
    private class InitRepParser extends AbstractXmlParser implements Runnable
    {
	private final WorkerState psrState = new WorkerState();
	private final Thread_cp psrThread;
	
	InitRepParser(RbxReader inReader)
	{
	    super(inReader);
	    psrThread = new Thread_cp(this,
				      "Usbor-InitRepParser:"+InitRep.this.name);
	}

	private void createCamRep(String repName, Cam cam)
	{
	    // Create and startup the new Rep
	    CamRep camRep = new CamRep(
		repName, InitRep.this.clientLoc,
		lexer, InitRep.this.outStream, cam);
	    camRep.startup();
	    
	    // register with the nexus
	    Nexus.get().maintainRep(camRep);
	}
        
	private void createNexusRep(String repName)
	{
	    // Create and startup the new Rep
	    NexusRep nr = new NexusRep(
		repName, InitRep.this.clientLoc,
		lexer, InitRep.this.outStream);
	    nr.startup();
	    
	    // register with the nexus
	    Nexus.get().maintainRep(nr);
	}
	
	// Must pass in a non-null usbor. Registers with nexus,
	// creates/starts rep.
	private void createUsborRep(String repName, NxsUsbor usbor)
	{
	    // Create and startup the new Rep
	    UsborRep ur = new UsborRep(
		repName, InitRep.this.clientLoc,
		lexer, InitRep.this.outStream, usbor);
	    ur.startup();
	    
	    // register with the nexus
	    Nexus.get().maintainRep(ur);
	}
	
	/**
	 * Reads exactly one open message. On success it sends openAck, then ok carrying msgId, and
	 * only then creates the new Rep, so the replies reach the client before that Rep does. Any
	 * failure is answered with an error instead; msgId is 0 if the id was never parsed.
	 */
	public void run()
	{
	    int msgId = 0;
	    String appName = null; // name of the connecting app
	    String usborName = null;
	    NxsUsbor usbor = null;
	    String camName = null;
	    Cam cam = null;
	    // This should call shutdown() when done
	    try {
		parseDemandBeginOpenElem(XmlLits.TAG_msg);
		msgId = parseDemandAttrInt(XmlLits.ATTR_id);
		parseDemandEndOpenElem();
		
		parseDemandOpenElem(XmlLits.TAG_open);
		Token elemTag = parseDemandInnerElemOrClose(XmlLits.TAG_open);
		// Null means the open element closed without an inner element.
		if (elemTag == null)
		    throw new RbxParseException(ParseError.UNKNOWN_ERROR);
		
		int bindType;
		final int BIND_NEXUS = 0;
		final int BIND_USBOR = 1;
		final int BIND_CAMERA = 2;
		if (elemTag.matches(XmlLits.TAG_nexus)) {
		    bindType = BIND_NEXUS;
		    
		    appName =
			parseDemandAttrStr(XmlLits.ATTR_myName);
		    parseDemandEndEmptyElem();
		}
		else if (elemTag.matches(XmlLits.TAG_usbor)) {
		    bindType = BIND_USBOR;
		    
		    appName =
			parseDemandAttrStr(XmlLits.ATTR_myName);
		    usborName =
			parseDemandAttrStr(XmlLits.ATTR_usborName);
		    // Now that we have appName and usborName, look
		    // up the usbor
		    
		    usbor = UsborManager.get().getUsborByName(usborName);
		    // Handled below, where it is answered with UNKNOWN_USBOR.
		    if (usbor == null)
			throw new UsborException();
		    parseDemandEndEmptyElem();
		}
		else if (elemTag.matches(XmlLits.TAG_camera)) {
		    bindType = BIND_CAMERA;
		    
		    appName =
			parseDemandAttrStr(XmlLits.ATTR_myName);
		    camName =
			parseDemandAttrStr(XmlLits.ATTR_camName);
		    // Now that we have appName and camName, look
		    // up the cam
		    
		    cam = CamManager.get().getCamByName(camName);
		    if (cam == null)
			throw new CamException();
		    parseDemandEndEmptyElem();
		}
		else
		    throw new RbxParseException(ParseError.UNKNOWN_ERROR);
		
		// Both closing tags are parsed before any reply, so a malformed message gets only an
		// error.
		parseDemandCloseElem(XmlLits.TAG_open);
		parseDemandCloseElem(XmlLits.TAG_msg);
		
		String repName = Nexus.get().computeUniqueRepName(appName);
		
		// fire off the response msg.
		XmlMsgBuilder xmb = new XmlMsgBuilder().openMsg().
		    openElem(XmlLits.TAG_openAck);
		// pick the type and the connected business
		if (bindType == BIND_NEXUS)
		    xmb.beginOpenElem(XmlLits.TAG_nexus);
		else if (bindType == BIND_USBOR)
		    xmb.beginOpenElem(XmlLits.TAG_usbor);
		else if (bindType == BIND_CAMERA)
		    xmb.beginOpenElem(XmlLits.TAG_camera);
		xmb.attrStr(XmlLits.ATTR_repName, repName).endEmptyElem().
		    closeElem(XmlLits.TAG_openAck).closeMsg();
		// openAck carries no message id. The ok that follows closes the transaction for msgId.
		cryImmediate(xmb);
		
		xmb.clear().openMsg(msgId).emptyElem(XmlLits.TAG_ok)
		    .closeMsg();
		cryImmediate(xmb);
		
		switch (bindType) {

		case BIND_NEXUS:
		    // Create a new NexusRep with the given name and
		    // insert into the Nexus
		    createNexusRep(repName);
		    break;
		case BIND_USBOR:
		    // create a usbor and insert into the nexus
		    createUsborRep(repName, usbor);
		    break;
		case BIND_CAMERA:
		    // create a camera rep and insert into the nexus
		    createCamRep(repName, cam);
		    break;
		default:
		    throw new RbxParseException(ParseError.UNKNOWN_ERROR);
		}
		
		// Indicate that we actually finished initialization
		// with no major faults
		initSuccess = true;
	    }
	    catch(UsborException ex) {
		// not found
		Log.get().log(4, ex);
		int errCode = ParseError.UNKNOWN_USBOR.getErrorCode();
		// The usbor error text is sent only in verbose mode, while the camera error always
		// includes it.
		String errDescrip = (UsborManager.verboseXml) ? 
		    ParseError.UNKNOWN_USBOR.getErrorText() : null;
		// A failed error write is ignored, because this Rep shuts down next either way.
		try {
		    cryImmediate(
			new XmlMsgBuilder().errorMsg(msgId, errCode, -1,
						     usborName, errDescrip));
		} catch(RbxIOException ioex) {
		}
	    }
	    catch(CamException ex) {
		// not found
		Log.get().log(4, ex);
		int errCode = ParseError.UNKNOWN_CAMERA.getErrorCode();
		String errDescrip = ParseError.UNKNOWN_CAMERA.getErrorText();
		try {
		    cryImmediate(
			new XmlMsgBuilder().errorMsg(msgId, errCode, -1,
						     camName, errDescrip));
		} catch(RbxIOException ioex) {
		}
	    }	    
	    catch(Exception ex) {
		// Non-fatal error. Report and wipe all traces.
		Log.get().log(4, ex);
		try {
		    cryImmediate(
			new XmlMsgBuilder().errorMsg(msgId,
			ParseError.UNKNOWN_COMMAND.getErrorCode(), -1,
			null, ParseError.UNKNOWN_COMMAND.getErrorText()));
		} catch(RbxIOException ioex) {
		}
	    }
	    // All finished. Shutdown this Init Rep.
	    InitRep.this.shutdown();
	}
	
	void shutdown()
	{
	    if (!psrState.setDying())
		return;
	    Log.get().trace(this, "shutdown", "begin");

	    // need to close input here if command transaction
	    // didn't close it out
	    if (!initSuccess) {
	        Log.get().trace(this, "shutdown", "Closing Lexer Input stream");            
		lexer.closeInput();
	    }

	    psrThread.halt();
	    // Block on the completion of parser thread unless
	    // we are the parser thread. The thread is aware that
	    // the lexer is closed
	    try {
		// run calls shutdown on the parser thread itself, and waiting for its own halt would never
		// return.
		if (!psrThread.isCurrentThread())
		    psrThread.waitUntilHalted();
	    } catch (InterruptedException ex) {
		// remember that we were interrupted
		Thread_cp.interruptCurrent();
	    }

	    psrState.setDead();
	    Log.get().trace(this, "shutdown", "end");
	}

	void startup()
	{
	    Log.get().trace(this, "startup", "begin");
	    synchronized (psrState)
	    {
		psrState.setStarting();

		psrThread.start();
		
		psrState.setWorking();
	    }
	    Log.get().trace(this, "startup", "end");
	}
	
	public String toString()
	{
	    return InitRep.this.toString() + "-Parser";
	}
    }
}
