package com.altavio.internal.xml;

import com.altavio.internal.Sync_cp;

/**
 * Tracks a message sent to Usbor and the result of its reply.
 */
public class XmlChat {
    /** The reply was an error. */
    public static final int REPLY_error = 1;

    /** The reply was OK. */
    public static final int REPLY_ok = 0;

    /** The reply never came (maybe it aborted). */
    public static final int REPLY_unknown = -1;

    /** The chat was aborted. */
    public static final int REPLY_aborted = 2;

    /** The error code. */
    private int errCode;

    /** A description of the problem. */
    private String errDescrip;

    /** The position in the message where the error occured. */
    private int errMsgPos;

    /** The position in the *script* where the error occured. */
    private int errScriptPos;

    /** The token where the error occured. */
    private String errToken;

    /** The ID of the outgoing message. */
    private int msgId;

    /** The message being sent to Usbor. */
    private String msgToUsbor;

    /** Holds up threads waiting for the pend to be complete. */
    private final Sync_cp pendSync = new Sync_cp();

    /** Whether its pending or not. */
    private boolean pending;

    /** The type of reply the chat got. */
    private int replyType;

    /**
     * Constructs an <code>XmlChat</code> in the normal default state.
     */
    public XmlChat() {
        // A new chat is not pending and reports REPLY_unknown until startChat is called.
        reset();
    }

    /**
     * This chat was aborted.
     */
    public synchronized void abort() {
        complete(REPLY_aborted);
    }

    /**
     * Completes this chat with the specified reply, if it is still pending,
     * and wakes any threads waiting on it.
     */
    private void complete(int reply) {
        // Only the first completion sets replyType; later ok, error or abort calls leave it
        // unchanged.
        if (pending) { // it is currently pending?
            // Set the reply first, then clear pending, so that anyone who
            // sees the chat as done also sees the reply.

            replyType = reply;

            // pending is cleared under pendSync, the lock waitForComplete holds, so a waiter
            // cannot test pending and then miss the notify.
            synchronized (pendSync) {
                // If someone were waiting, let them know the complete "event" has occured.
                pending = false;
                pendSync.notifyAllWaiting();
            }
        }
    }

    /**
     * An error occured in the message.
     * 
     * @param   code        an error code
     * @param   msgPos      the position in the msg where the error occurred
     * @param   token       the token you were choking on at the time
     * @param   descrip     a description of the problem
     */
    public synchronized void error(int code, int msgPos, String token, String descrip) {
        // The description is stored before the shared overload completes the chat.
        errDescrip = descrip;
        error(code, msgPos, token);
    }

    /**
     * An error occured, with its position in the script.
     */
    public synchronized void error(int code, int msgPos, int scriptPos, String token) {
        errScriptPos = scriptPos;

        error(code, msgPos, token);
    }

    /**
     * Records the common error details and completes the chat as an error.
     */
    private void error(int code, int msgPos, String token) {
        // Reached only from the synchronized error methods, so it runs under this chat's lock. The
        // fields are written even if the chat has already completed.
        errCode = code;
        errMsgPos = msgPos;
        errToken = token;

        complete(REPLY_error);
    }

    /**
     * @return  the error code
     */
    public synchronized int getErrCode() {
        return errCode;
    }

    /**
     * @return  the error description
     */
    public synchronized String getErrDescrip() {
        return errDescrip;
    }

    /**
     * @return  the position in the msg where the error occurred
     */
    public synchronized int getErrMsgPos() {
        return errMsgPos;
    }

    /**
     * @return  the position in the script where the error occurred
     */
    public synchronized int getErrScriptPos() {
        return errScriptPos;
    }

    /**
     * @return  the token where the error occurred
     */
    public synchronized String getErrToken() {
        return errToken;
    }

    /**
     * @return  a reference to the message being sent to Usbor
     */
    public synchronized String getMsg() {
        return msgToUsbor;
    }

    /**
     * @return  the message ID
     */
    public synchronized int getMsgId() {
        return msgId;
    }

    /**
     * @return  the reply type; one of <tt>REPLY_*</tt> inside this object
     */
    public synchronized int getReplyType() {
        return replyType;
    }

    /**
     * @return  <i>true</i> if the chat is complete; <i>false</i> if not
     */
    public synchronized boolean isComplete() {
        return !pending;
    }

    /**
     * The reply was a success.
     */
    public synchronized void ok() {
        complete(REPLY_ok);
    }

    /**
     * Recycles this chat, returning it to the shared pool.
     */
    public synchronized void recycle() {
        // Reset before pooling, so a reused chat starts not pending with REPLY_unknown; error
        // fields, message and ID keep their old values until overwritten.
        reset();
        XmlChatManager.pool(this);
    }

    /**
     * Resets this chat to normal default state.
     */
    private void reset() {
        replyType = REPLY_unknown;
        pending = false;
    }

    /**
     * Starts a chat.
     */
    public synchronized void startChat(String msg, int id) {
        msgId = id;
        msgToUsbor = msg;
        // The reply type is not reset here; it starts as REPLY_unknown only because new and
        // recycled chats have been reset.
        pending = true;
    }

    /**
     * Wait for this chat to be complete.
     *
     * @return  <i>true</i> if the chat is complete; <i>false</i> if not
     */
    public boolean waitForComplete(int timeout) throws InterruptedException {
        // Waits on pendSync rather than on this chat, so ok, error and abort can take the chat's
        // lock and complete it meanwhile.
        synchronized (pendSync) {
            if (pending) {
                // A single wait; if the chat is still pending after it, the method returns false.
                pendSync.waitOn(timeout);
            }

            return ! pending;
        }
    }

    /**
     * @return  <i>true</i> if the chat was successful; <i>false</i> if
     *          an error, abort, or unknown happened
     *
     * @see     #getReplyType
     */
    public synchronized boolean wasSuccessful() {
        return replyType == REPLY_ok;
    }
}
