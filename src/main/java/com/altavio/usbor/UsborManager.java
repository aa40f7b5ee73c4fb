/*
 * A singleton that tracks the connected Usbor boards. Loading the class loads the native library,
 * builds the instance and starts a monitor thread that calls validateDevices once a second. Each
 * pass releases ghost boards from the invalid list, moves ghosts off the main list and invalidates
 * them, and adds boards whose serial number is not yet listed. The usborList monitor guards both
 * lists and listMod. Each change bumps listMod, so a client passes its last seen value to
 * buildUsborListXmlIfDiff and gets XML only after a change. shutdown stops the thread, releases
 * every board and shuts down each registered Rep.
 */
package com.altavio.usbor;

import com.altavio.internal.Log;
import com.altavio.internal.RbxRuntimeException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Rep;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.UsborException;
import com.altavio.internal.Vector_cp;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

/**
 * UsborManager provides an interface to all of the Usbor boards that
 * Nexus has detected.  Use UsborManager.get() to get the instance.
 */
public class UsborManager
{
    /**
     * Verbose XML flag, true by default.
     * System Property:  'com.altavio.nexus.verboseXml'.
     */
    public static final boolean verboseXml =
        RbxUtil.getSystemPropertyBool("com.altavio.nexus.verboseXml", true);

    /**
     * Built in the static initializer, so the first use of the class already starts device
     * monitoring.
     */
    private static final UsborManager instance;

    static {
        NativeUsbor.initLib();
        instance = new UsborManager();
        instance.startup();
    }

    private final NativeUsborInfo nativeUsborInfo = new NativeUsborInfo();
    private final WorkerState state = new WorkerState();
    private final Thread_cp monitorThread;
    private final Vector_cp usborList;
    private final Vector_cp invalidUsborList;
    private final Vector_cp reps;
    /**
     * Starts at 1 and skips 0 on wraparound, so a client can pass 0 to force its first list build.
     */
    private int listMod; // Counts changes to usbors, never 0

    private UsborManager()
    {
        this.monitorThread = new MonitorThread();
        this.usborList = new Vector_cp();
        this.invalidUsborList = new Vector_cp();
        this.reps = new Vector_cp();
        listMod = 1;
    }

    private void addUsbor(NxsUsbor newUsbor)
    {
        Log.get().log(2, this, null, "Usbor Added: " + newUsbor.getName());
        usborList.add(newUsbor);
        bumpUsborListMod();
    }

    /**
     * Writes nothing and returns prevMod when the list has not changed; otherwise writes the list
     * and returns the current listMod, e.g. pass 0 first, keep the 3 returned, and later calls
     * with 3 write nothing until another change.
     */
    public int buildUsborListXmlIfDiff(XmlMsgBuilder xmlMsg, int prevMod)
    {
        synchronized (usborList) {
            if (listMod == prevMod)
                return prevMod;
            // Invalidated boards stay in usborList until removed, so they are subtracted from the
            // count sent.
            int numUsbor = usborList.size() - invalidUsborList.size();
            xmlMsg.openElem(XmlLits.TAG_usborList).elemInt(XmlLits.TAG_numUsbor, numUsbor);
            // A board is written when it is valid or is not on the invalid list.
            for (int ii = 0, size = usborList.size(); ii < size; ++ii) {
                NxsUsbor usbor = (NxsUsbor)usborList.get(ii);
                // Don't bother forwarding invalid usbor info to the client
                if (usbor.isValid() || !invalidUsborList.contains(usbor))
                    xmlMsg.beginOpenElem(XmlLits.TAG_usbor).attrStr(XmlLits.ATTR_name, usbor.getName()).endEmptyElem();
            }
            xmlMsg.closeElem(XmlLits.TAG_usborList);
            return listMod;
        }
    }

    private void bumpUsborListMod()
    {
        // Wraps from the largest int through the negatives and skips 0 to keep the never-0 rule.
        if (++listMod == 0)
            listMod = 1;
    }

    /**
     * Calling shutdown again is harmless, because only the first call gets past setDying.
     */
    public void finalize() { shutdown(); }

    public static final UsborManager get() { return instance; }

    /**
     * Reads the list without taking its lock and throws for an index outside 0..size-1.
     */
    public NxsUsbor getUsbor(int usborNdx)
    throws IndexOutOfBoundsException
    { return (NxsUsbor)usborList.get(usborNdx); }
    public NxsUsbor getUsborByName(String name)
    {
        synchronized (usborList) {
            for (int ii = 0; ii < usborList.size(); ++ii) {
                NxsUsbor usbor = (NxsUsbor)usborList.get(ii);
                // Exact, case-sensitive match; the first board with the name wins.
                if (usbor.getName().equals(name))
                    return usbor;
            }
            return null;
        }
    }
    /**
     * Gets a specific Usbor based on its serial number.
     *
     * @param serialNum The serial number string to look for.
     * @return The instance of Usbor or null if not found.
     */
    public NxsUsbor getUsborBySerial(String serialNum) {
        // validateDevices calls this while it already holds this lock; Java monitors are
        // reentrant, so it does not block.
        synchronized (usborList) {
            for (int ii = 0; ii < usborList.size(); ++ii) {
                NxsUsbor usbor = (NxsUsbor)usborList.get(ii);
                if (usbor.getSerialNumber().equals(serialNum))
                    return usbor;
            }
            return null;
        }
    }
    /**
     * Counts every usborList entry, including invalidated boards not yet removed.
     */
    public int getUsborCount() { return usborList.size(); }
    public NxsUsbor[] getUsborList() {
        synchronized (usborList) {
            NxsUsbor[] usbors = new NxsUsbor[usborList.size()];
            // Copies under the lock, so the array is a snapshot that later list changes do not
            // touch.
            usborList.copyInto(usbors);
            return usbors;
        }
    }
    public int getUsborListMod() {synchronized (usborList) {return listMod;}}

    /**
     * The body is empty, but the call forces class initialization and so runs the static startup.
     */
    public static final void initialize() {}

    /**
     * A convenience method that calls validateDevices.  Forces a rebuild
     * of the list of valid usbors.
     */
    public void refresh()
    throws UsborDriverException
    {
        // Runs a validation pass on the caller's thread; an interrupt is turned back into the
        // thread's interrupt flag instead of being thrown.
        try {
            validateDevices();
        }
        catch (InterruptedException ex) {Thread_cp.interruptCurrent();}
    }

    public void registerRep(Rep rep)
    {
        synchronized (reps) {
            // Checked under the reps lock; a Rep already registered is not added twice.
            if (state.isDoomed())
                throw new RbxRuntimeException("Cannot register a Rep after UsborManager has been shut down");
            if (!reps.contains(rep))
                reps.add(rep);
        }
    }

    private void removeUsbor(NxsUsbor oldUsbor)
    {
        // Removes the board from both lists, so a later invalidation check finds no stale entry,
        // and bumps the change count.
        Log.get().log(2, this, null, "Usbor Removed: " + oldUsbor.getName());
        usborList.remove(oldUsbor);
        invalidUsborList.remove(oldUsbor);
        bumpUsborListMod();
    }

    public void shutdown()
    {
        // setDying returns false when shutdown has already begun, so only the first call goes on.
        if (!state.setDying())
            return;

        Log.get().trace(this, "shutdown", "begin");

        monitorThread.halt();
        boolean interrupted = false;
        // Retries the wait after each interrupt until the thread halts, and skips waiting when
        // shutdown runs on the monitor thread itself, since a thread cannot wait for its own halt.
        while (!monitorThread.isCurrentThread()) {
            try {
                monitorThread.waitUntilHalted();
                break;
            }
            catch (InterruptedException ex) {interrupted = true;}
        }
        // The interrupt swallowed during the wait is restored once the thread has halted.
        if (interrupted)
            Thread_cp.interruptCurrent();

        // Works on array snapshots, because removeUsbor changes the lists while they are walked;
        // invalid boards are only released, and listed boards are removed, shut down and then
        // released.
        Object[] invalidUsborArray = invalidUsborList.toArray();
        for (int ii = 0; ii < invalidUsborArray.length; ++ii) {
            NxsUsbor usbor = (NxsUsbor)invalidUsborArray[ii];
            usbor.release();
        }
        Object[] usborArray = usborList.toArray();
        for (int ii = 0; ii < usborArray.length; ++ii) {
            NxsUsbor usbor = (NxsUsbor)usborArray[ii];
            removeUsbor(usbor);
            usbor.shutdown();
            usbor.release();
        }
        // Same snapshot pattern, since unregisterRep removes from reps during the loop.
        Object[] repArray = reps.toArray();
        for (int ii = 0; ii < repArray.length; ++ii) {
            Rep rep = (Rep)repArray[ii];
            unregisterRep(rep);
            rep.shutdown();
        }
        Log.get().trace(this, "shutdown", "end");
    }

    public void startup()
    {
        Log.get().trace(this, "startup", "begin");
        // Holding the state lock keeps starting, thread launch and working in one step as seen by
        // others locking state.
        synchronized (state) {
            state.setStarting();
            monitorThread.start();
            state.setWorking();
        }
        Log.get().trace(this, "startup", "end");
    }

    public String toString() { return "UsborManager"; }

    public void unregisterRep(Rep rep) {reps.remove(rep);}

    // Called by usbors that have had something bad happen to them.
    void usborInvalidated(NxsUsbor invalidUsbor)
    {
        synchronized (usborList) {
            // Ignored once shutdown has begun; a board already on the list is not added again, so
            // each board bumps listMod only once.
            if (!state.isAlive())
                return;
            if (!invalidUsborList.contains(invalidUsbor))
            {
                invalidUsborList.add(invalidUsbor);
                bumpUsborListMod();
            }
        }
    }

    private void validateDevices()
    throws UsborDriverException, InterruptedException
    {
        synchronized (usborList) {
            // A pass that starts after shutdown does nothing.
            if (!state.isAlive())
                return;

            // Look through the invalid usbors, to see if any are ghosts
            // From our perspective, an Invalid usbor is no longer in the
            // list, but has not been disposed.  This scheme allows clients
            //to realize that a usbor has been invalidated without having
            // to check against each usbor for invalidity.
            for (int ii = 0; ii < invalidUsborList.size(); ) {
                // The index only moves on when nothing was removed, because a removal shifts the
                // next element into slot ii.
                NxsUsbor usbor = (NxsUsbor)invalidUsborList.get(ii);
                if (usbor.isGhost()) {
                    invalidUsborList.remove(usbor);
                    usbor.release();
                }
                else
                    ++ii;
            }

            // Check for recently removed ghosts
            for (int ii = 0; ii < usborList.size(); ) {
                // Same index handling; a ghost leaves both lists before it is invalidated.
                NxsUsbor usbor = (NxsUsbor)usborList.get(ii);
                if (usbor.isGhost()) {
                    removeUsbor(usbor);
                    usbor.invalidate("Device has been removed", null);
                }
                else
                    ++ii;
            }

            // Check for added usbors
            NativeUsbor.refreshUsborList();
            // getUsborInfo fills the one shared nativeUsborInfo for index ii and returns false
            // past the last board; a board whose startup throws is logged and not added, so a
            // later pass tries it again.
            for (int ii = 0; NativeUsbor.getUsborInfo(nativeUsborInfo,ii); ++ii) {
                if (getUsborBySerial(nativeUsborInfo.getSerialNum()) == null) {
                    try {
                        NxsUsbor usbor = new NxsUsbor(nativeUsborInfo.getHandle());
                        usbor.startup();
                        addUsbor(usbor);
                    }
                    catch (UsborException ex) {
                        Log.get().log(ex);
                    }
                }
            }
        }
    }

    private class MonitorThread extends Thread_cp
    {
        MonitorThread() { super("Usbor-Manager DevMonitor"); }

        public void run()
        {
            try {
                // Sleeps one second, then validates, until halted; an interrupt ends the thread
                // quietly, and a driver failure is passed to NativeUsbor and also ends it.
                while (!shouldHalt()) {
                    Thread.sleep(1000);
                    validateDevices();
                }
            }
            catch (InterruptedException ex) {}
            catch (UsborDriverException ex) {
                NativeUsbor.handleUsborDriverException(ex);
            }
        }
    }
}
