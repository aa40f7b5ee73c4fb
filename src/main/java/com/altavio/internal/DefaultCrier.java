package com.altavio.internal;

import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Default implementation of XML outgoing message agent.
 * It would rather deal with message delays than lose messages,
 * but it will purposely drop newly offered discardable messages in high-traffic situations. 
 * <p>
 * This class always writes to an RbxOutputStream
 * that is required to be demand-flushed.
 */
public class DefaultCrier implements Runnable {
    
    //-------- class constants ---------------------------------------------------------------------------------------
    
    /** If the undelivered message queue size exceeds this limit, then discardable messages will be dropped. */
    private static final int MAX_QUEUE_SIZE = 1024/*k*/ * 1024;
    
    
    //-------- static member data ------------------------------------------------------------------------------------
    
    /** Incremented on every call to {@link #notifyDiscard}, never zero. */
    private static int discardMod = 1;
    
    
    /** Number of bytes discarded due to overflow since program start. */
    private static long discardTotal = 0;
    
    
    //-------- member data -------------------------------------------------------------------------------------------
    
    /** The agent waiting for our death due to an unrecoverable error. */
    private final Invalidatable parentWorker;
    
    /** The agent we use to output bytes. */
    private final RbxOutputStream outStream;
    
    /** The thread that sends the undelivered messages, never null. */
    private final Thread_cp thread;
    
    /** The lifecycle state machine for this worker. */
    private final WorkerState state = new WorkerState();
    
    /** Flag set just before thread dies. */
    private volatile boolean threadDone;
    
    /** Message queue, never null. */
    private final RbxSyncQueue outQ = new RbxSyncQueue(32);

    /** Number of outQ-enqueued bytes. */
    private int queueSize;
    
    /** Character encoder. */
    private final CharsetEncoder utf8Encoder;
    
    /** The current character encoding buffer. */
    private ByteBuffer encBuffer;

    
    //-------- construction & release --------------------------------------------------------------------------------
    
    /**
     * Creates a new instance, ready for starting its thread.
     * 
     * @param parentWorker the worker for callback if bad stuff happens, never <code>null</code>
     * @param outStream the real stuff of this class, never <code>null</code>
     */
    public DefaultCrier(Invalidatable parentWorker, RbxOutputStream outStream) {
        this(parentWorker, outStream, "Usbor-DefaultCrier");
    }
 
    
    /**
     * Same as two-arg constructor but allows for custom thread name.
     */
    public DefaultCrier(Invalidatable parentWorker, RbxOutputStream outStream, String threadName) {
        // The buffer starts at 1024 bytes and keeps any larger size it grows to, for later
        // messages.
        this.encBuffer = ByteBuffer.allocate(1024);
        this.queueSize = 0;
        this.parentWorker = parentWorker;
        this.outStream = outStream;
        // With REPLACE, malformed or unmappable input is replaced rather than raising an error, so
        // encoding only loops on overflow.
        this.utf8Encoder = Charset.forName("UTF-8").newEncoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.thread = new Thread_cp(this, threadName);
        // This stays true until startup. A shutdown before startup therefore still writes the
        // sign-off itself.
        threadDone = true;
    }
    
    
    //-------- message queueing methods ------------------------------------------------------------------------------

    public boolean cry(byte[][] msgParts) { return cry(msgParts, false); }
    
    public boolean cry(byte[][] msgParts, boolean discardable) {
        boolean discarded = false;
        // The limit applies only to discardable messages. Others are always queued, even past
        // MAX_QUEUE_SIZE, which is 1048576 bytes.
        synchronized (this.state) {
            // When not alive, the message is dropped silently and false is returned. That case is
            // not counted as a discard.
            if (this.state.isAlive()) {
                int msgSize = 0;
                for (int ii = 0; ii < msgParts.length; ++ii) {
                    msgSize += msgParts[ii].length;
                }
                int newSize = this.queueSize + msgSize;
                if (discardable && newSize > MAX_QUEUE_SIZE)
                {
                    notifyDiscard(msgSize);
                    discarded = true;
                }
                else
                {
                    // All parts are queued under the same lock that other calls use. This keeps
                    // the parts of one message together, and a message is queued or discarded as a
                    // whole.
                    for (int ii = 0; ii < msgParts.length; ++ii) {
                        this.outQ.enqueue( msgParts[ii] );
                    }
                    this.queueSize = newSize;
                }
            }
        }
        return discarded;
    }
    
    public boolean cry(byte[] msg) { return cry(msg, false); }
    
    public boolean cry(byte[] msg, boolean discardable) {
        boolean discarded = false;
        synchronized (this.state) {
            if (this.state.isAlive()) {
                int newSize = this.queueSize + msg.length;
                if (discardable && newSize > MAX_QUEUE_SIZE)
                {
                    notifyDiscard(msg.length);
                    discarded = true;
                }
                else
                {
                    this.outQ.enqueue(msg);
                    this.queueSize = newSize;
                }
            }
        }
        return discarded;
    }
    
    public boolean cry(XmlMsgBuilder xmlMsg, boolean discardable) {
        // Encoding happens before the state lock is taken.
        return cry( encodeUtf8(xmlMsg), discardable );
    }
    
    public boolean cry(XmlMsgBuilder xmlMsg) { return cry(xmlMsg, false); }
    
    
    /**
     * Converts the given message to a utf-8 byte array.
     * Always returns a new byte array.
     * @param xmlMsg the message, never <code>null</code>
     * @return the utf8-encoded message byte array, never <code>null</code>
     */
    public byte[] encodeUtf8(XmlMsgBuilder xmlMsg) {
        CharBuffer cb = CharBuffer.wrap( xmlMsg.getStringBuffer() );
        // The encoder and the shared buffer are used by one caller at a time. The result is copied
        // out so the buffer can be reused.
        synchronized (this.utf8Encoder)
        {
            this.encBuffer.clear();
            while (true)
            {
                CoderResult result = this.utf8Encoder.encode(cb, this.encBuffer, true);
                // switch from write mode to read mode
                this.encBuffer.flip();
                // Any result other than overflow means the input was consumed.
                if ( !result.isOverflow() ) break;
                // Ugh, the buffer was too small to hold the encoded bytes.
                // Since we've already flipped, now we resize in read mode.
                // Run the encoder on a bigger buffer, and repeat until success.
                int remain = cb.remaining();
                // For example, with 1024 bytes used and 500 chars left, growth is 550 at about 1.1
                // bytes per char, giving 1574. It is never less than one byte per remaining char.
                int growth = (int)(remain * this.utf8Encoder.averageBytesPerChar() );
                if (growth < remain) growth = remain;
                System.out.println("Resizing ByteBuffer: oldSize="+this.encBuffer.capacity()+" growth="+growth);
                ByteBuffer newBuf = ByteBuffer.allocate( this.encBuffer.capacity() + growth );
                // The bytes already encoded are copied into the new buffer. The buffer is left
                // positioned after them, so the next encode appends.
                newBuf.put(this.encBuffer);
                this.encBuffer = newBuf;
            }
            byte[] msgBytes = new byte[this.encBuffer.limit()];
            this.encBuffer.get(msgBytes, 0, msgBytes.length);
            return msgBytes;
        }
    }
    
    
    /** Returns the discard counter, incremented on every discard and never zero. */
    public static synchronized int getDiscardMod() {
        return discardMod;
    }

    
    /** Returns the number of bytes discarded due to memory overflow since program start. */
    public static synchronized long getDiscardTotal() {
        return discardTotal;
    }

    
    /**
     * A discard adds its byte count to the total. The counter wraps through the negative values
     * and is reset to 1 on reaching 0, so it stays nonzero.
     */
    private static synchronized void notifyDiscard(int length) {
        discardTotal += length;
        ++discardMod;
        if (discardMod == 0)
        {
            discardMod = 1;
        }
    }
    
    
    public void run() {
        try {
            // isAlive check is not synchronized, it doesn't need to be
            while (this.state.isAlive()) {
                boolean doFlush = false;
                while ( !this.outQ.isEmpty() && this.state.isAlive() ) {
                    byte[] b; 
                    synchronized (this.state) {
                        // Dequeue and size update happen under the same lock as cry, so the queue
                        // size stays in step with the queued bytes.
                        b = (byte[]) this.outQ.dequeue();
                        if (b != null) {
                            this.queueSize -= b.length;
                        }
                    }
                    if (b != null) {
                        // The write runs outside the lock, so cry callers are not blocked by slow
                        // output.
                        this.outStream.write(b);
                        doFlush = true;
                    }
                }
                // The flush happens once per drained batch, not once per message.
                if (doFlush) {
                    this.outStream.flush();
                }
                // must recheck state, it may have changed during above loop
                while ( this.outQ.isEmpty() && this.state.isAlive() ) {
                    // The one-second timeout ensures a state change is noticed even if no new
                    // message arrives.
                    this.outQ.waitForNew(1*1000);
                }
            }
            this.threadDone = true;
        }
        // the interrupt and ioexception catches are to allow the thread to die quietly
        catch (InterruptedException ie) {
            this.threadDone = true;
        }
        catch (RbxIOException rie) {
            this.threadDone = true;
            if (this.parentWorker != null) {
                // A write failure ends the thread and reports it to the parent. It is not retried.
                this.parentWorker.invalidate("Error writing to output stream", rie);
            }
        }
    }

    
    public void shutdown(String causeStr, Exception causeEx) {
        // Only the call for which setDying returns true continues.
        if ( !this.state.setDying(causeStr, causeEx) ) return;
        Log.get().trace(this, "shutdown", "begin");
        try {
            this.thread.halt();
            // Waiting from the sender thread itself would wait on its own end, so that case skips
            // the wait.
            if ( !this.thread.isCurrentThread() ) {
                this.thread.waitUntilHalted();
            }
            // The sign-off is written only once the sender thread has finished, so no other writes
            // can run alongside it.
            if (this.threadDone) {
                XmlMsgBuilder msg = new XmlMsgBuilder().openMsg().beginOpenElem(XmlLits.TAG_signOff)
                    .attrStr(XmlLits.ATTR_reason, causeStr);
                if (causeEx != null) {
                    msg.attrStr(XmlLits.ATTR_reasonEx, causeEx.getMessage());
                }
                msg.endEmptyElem().closeMsg();
                this.outStream.write( encodeUtf8(msg) );
                // the sender thread is done, therefore we can flush synchronously here
                this.outStream.flush();
            }
        }
        catch (InterruptedException ex) {
            // This restores the interrupt status for the caller.
            Thread_cp.interruptCurrent();
        }
        catch (RbxIOException ex) {
            // Nothing to do here, so do nothing here.
        }
        // Close and clear run whether or not the sign-off was written.
        this.outStream.close();
        this.outQ.clear();
        
        this.state.setDead();
        Log.get().trace(this, "shutdown", "end");
    }
    
    
    public void startup() {
        Log.get().trace(this, "startup", "begin");
        synchronized (this.state) {
            // Holding the state lock means cry calls accept no message until the state is working.
            // threadDone is cleared before the thread starts.
            this.state.setStarting();
            this.threadDone = false;
            this.thread.start();
            this.state.setWorking();
        }
        Log.get().trace(this, "startup", "end");
    }
    
    
    public String toString() {
        return this.parentWorker.toString()+"-Crier";
    }

}
