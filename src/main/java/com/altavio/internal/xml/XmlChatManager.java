package com.altavio.internal.xml;

import com.altavio.internal.RbxSyncStack;
import com.altavio.internal.Vector_cp;

/**
 * An object that keeps track of lists of pending XML chats.
 */
public class XmlChatManager {
    /** Holds the static pool. */
    private static final RbxSyncStack objPool = new RbxSyncStack();
    
    /**
     * Static initialization code. This sets up the pool.
     */
    static {
        // Five chats are pooled when the class loads; getNew creates more once the pool is empty.
        for (int ii = 0; ii < 5; ii++) {
            pool(new XmlChat());
        }
    }

    /** The list of pending chats for this manager. */
    private final Vector_cp pendingChats = new Vector_cp();

    /**
     * Constructs an XmlChatManager.
     */
    public XmlChatManager() {   
    }

    /**
     * Aborts all pending chats.
     */
    public void abortAll() {
        synchronized (pendingChats) {
            // Always takes the first element because abortChat removes it, so the list shrinks on
            // each pass.
            while (! pendingChats.isEmpty()) {
                abortChat((XmlChat) pendingChats.get(0));
            }
        }
    }

    /**
     * Aborts the specified chat, removes it from the pending list and recycles it.
     */
    public void abortChat(XmlChat chat) {
        chat.abort();
        // Removed before recycling, so a pooled chat is never also on the pending list.
        pendingChats.remove(chat);
        chat.recycle();
    }

    /**
     * Gets a object from the pool, or creates a new one if there is none.
     *
     * @return  either an object from the pool or a new one
     */
    private static XmlChat getNew() {
        XmlChat chat;
        
        // An empty pool is signalled by a null from pop.
        if ((chat = (XmlChat) objPool.pop()) == null) {
            chat = new XmlChat();
        }
        
        return chat;
    }

    /**
     * Returns the specified object to the pool to be used again.
     *
     * @param   pend        the chat to pool
     */
    public static void pool(XmlChat pend) {
        objPool.push(pend);       
    }

    /**
     * Finds a pending chat object by its ID and removes it from our list.
     *
     * @param   msgId       the ID of the pended message to find
     *
     * @return  the pending chat or <i>null</i> if there was none with the
     *          specified ID
     */
    public XmlChat removePendingChat(int msgId) {
        synchronized (pendingChats) {
            for (int traverse = 0, len = pendingChats.size(); traverse < len; traverse++) {
                XmlChat chat = (XmlChat) pendingChats.get(traverse);

                if (chat.getMsgId() == msgId) {
                    // Returning right after the remove keeps the cached len from being used on the
                    // shortened list.
                    pendingChats.remove(traverse);
                    return chat;
                }
            }
        }

        return null;
    }

    /**
     * Starts a new pending chat.
     */
    public XmlChat startChat(int msgId, String msgToUsbor) {
        // The chat may be a reused one; startChat overwrites its message and ID.
        XmlChat newPend = getNew();
        newPend.startChat(msgToUsbor, msgId);
        pendingChats.add(newPend);
        return newPend;
    }
}
