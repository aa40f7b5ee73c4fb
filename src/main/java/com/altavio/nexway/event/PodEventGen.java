/*
 * Turns the change checks of a PodShoppingList into listener callbacks for servo properties,
 * digouts, sensors and scripting info. Each refresh method has the shopping list fill a
 * preallocated int table with the changed entries; for each entry it refills one reused event
 * object and calls every listener of that kind. Listener lists are created on first use, and all
 * public methods synchronize on this generator, so registration and refreshes never overlap. A
 * refresh does not query the shopping list when its kind has no listeners.
 */
package com.altavio.nexway.event;

import com.altavio.internal.RbxList_cp;
import com.altavio.nexway.Pod;
import com.altavio.nexway.PodShoppingList;
import com.altavio.nexway.ScriptingInfo;

public class PodEventGen {
    // -----------------------------
    // Private members

    private final PodShoppingList checkList;
    private final DigoutEvent digoutEvent;
    /**
     * Each list stays null until the first add; because adds check contains first, a list holds no
     * duplicates.
     */
    private RbxList_cp digoutListeners = null;
    /**
     * These tables are sized by the shopping list at construction and reused on every refresh; the
     * shopping list writes into them and returns how many ints it used.
     */
    private final int[] digoutUpdateTable;
    private final int[] propUpdateTable;

    private final int[] sensorUpdateTable;
    /**
     * This info accepts updates only while the shopping list is writing into it, because the flag
     * is switched on and off around each such call.
     */
    private final ProtectedScriptingInfo scriptInfo = new ProtectedScriptingInfo();
    private final ScriptingEvent scriptingEvent;
    private RbxList_cp scriptingListeners = null;
    private final SensorEvent sensorEvent;
    private RbxList_cp sensorListeners = null;
    private final ServoEvent servoPropEvent;
    private RbxList_cp servoPropListeners = null;

    // -----------------------------
    // Public constructor

    public PodEventGen(PodShoppingList shoppingList) {
        checkList = shoppingList;
        Pod pod = shoppingList.getPod();
        propUpdateTable =
            new int[shoppingList.getServoPropTableSize()];
        digoutUpdateTable =
            new int[shoppingList.getDigoutTableSize()];
        sensorUpdateTable =
            new int[shoppingList.getSensorTableSize()];
        // One event object per kind is created here and then reused, so a listener that keeps a
        // reference sees it change with the next entry.
        digoutEvent = new DigoutEvent(pod);
        sensorEvent = new SensorEvent(pod);
        servoPropEvent = new ServoEvent(pod);
        scriptingEvent = new ScriptingEvent(pod);
        // Fills the scripting info once at construction, with updates enabled only for that call,
        // and then attaches the info to the scripting event.
        scriptInfo.setUpdatable(true);
        checkList.refreshScriptingInfo(scriptInfo);
        scriptInfo.setUpdatable(false);
        scriptingEvent.setScriptingData(scriptInfo);
    }

    // -----------------------------
    // Public methods

    public synchronized void addDigoutListener(DigoutListener l) {
	if (digoutListeners == null) {
	    digoutListeners = new RbxList_cp();
	}

	// Because of the contains check, adding the same listener twice still gets it only one call
	// per event.
	if (!digoutListeners.contains(l)) {
	    digoutListeners.add(l);
	}
    }

    public synchronized void addScriptingListener(ScriptingListener l) {
	if (scriptingListeners == null) {
	    scriptingListeners = new RbxList_cp();
	}

	if (!scriptingListeners.contains(l)) {
	    scriptingListeners.add(l);
	}
    }

    public synchronized void addSensorListener(SensorListener l) {
	if (sensorListeners == null) {
	    sensorListeners = new RbxList_cp();
	}

	if (!sensorListeners.contains(l)) {
	    sensorListeners.add(l);
	}
    }

    public synchronized void addServoListener(ServoListener l) {
	if (servoPropListeners == null) {
	    servoPropListeners = new RbxList_cp();
	}

	if (!servoPropListeners.contains(l)) {
	    servoPropListeners.add(l);
	}
    }
    // -----------------------------
    // Package-private and private methods

    synchronized void copyListenersFrom(PodEventGen original) {
	// Holds both locks, this one first and then original's, so original's lists cannot change
	// while they are being appended here.
	synchronized (original) {
	    if (original.servoPropListeners != null) {
		if (servoPropListeners == null) {
		    servoPropListeners = new RbxList_cp();
		}
		servoPropListeners.addAll(original.servoPropListeners);
	    }
	    if (original.digoutListeners != null) {
		if (digoutListeners == null) {
		    digoutListeners = new RbxList_cp();
		}
		digoutListeners.addAll(original.digoutListeners);
	    }

	    if (original.sensorListeners != null) {
		if (sensorListeners == null) {
		    sensorListeners = new RbxList_cp();
		}
		sensorListeners.addAll(original.sensorListeners);
	    }

	    if (original.scriptingListeners != null) {
		if (scriptingListeners == null) {
		    scriptingListeners = new RbxList_cp();
		}
		scriptingListeners.addAll(original.scriptingListeners);
	    }
	}
    }

    private void fireDigoutEvent() {
        if (digoutListeners != null) {
            // Listeners are called in list order, and each receives the same shared event object.
            for (int ii = 0, size=digoutListeners.size(); ii < size;  ++ii) {
                ((DigoutListener) digoutListeners.get(ii)).digoutChanged(digoutEvent);
            }
        }
    }

    private void fireScriptingEvent() {
        if (scriptingListeners != null) {
            for (int ii = 0, size = scriptingListeners.size();  ii < size; ++ii) {
                ((ScriptingListener) scriptingListeners.get(ii)).scriptingInfoChanged(
                    scriptingEvent);
            }
        }
    }

    private void fireSensorEvent() {
        if (sensorListeners != null) {
            for (int ii = 0, size = sensorListeners.size();  ii < size; ++ii) {
                ((SensorListener) sensorListeners.get(ii)).sensorChanged(sensorEvent);
            }
        }
    }

    private void fireServoPropEvent() {
        if (servoPropListeners!= null) {
            for (int ii = 0, size = servoPropListeners.size(); ii < size; ++ii) {
                ((ServoListener) servoPropListeners.get(ii)).servoPropChanged(
                    servoPropEvent);
            }
        }
    }

    public Pod getPod() {
	return checkList.getPod();
    }

    /**
     * Refreshes run in the order servos, digouts, sensors, then scripting; each step is skipped
     * when its kind has no listeners.
     */
    public synchronized void refresh() {
        refreshServos();
        refreshDigouts();
        refreshSensors();
        refreshScriptingInfo();
    }

    /** Update digouts with respect to this shopping list. This lets
     * you perform a digout refresh synchronously.
     */
    public synchronized void refreshDigouts() {
        if (digoutListeners != null  &&  !digoutListeners.isEmpty()) {
            DigoutEvent e = digoutEvent;
            int[] digoutTbl = digoutUpdateTable;
            // The table holds id-and-value pairs: a tblLen of 4 gives two events, first (tbl[0],
            // tbl[1]) and then (tbl[2], tbl[3]).
            int tblLen = checkList.refreshDigouts(digoutTbl);
            for (int tblNdx = 0; tblNdx < tblLen;) {
                int digId = digoutTbl[tblNdx++];
                int digVal = digoutTbl[tblNdx++];
                e.setDigoutData(digId, digVal);
                fireDigoutEvent();
            }
        }
    }

    /** Update scripting info with respect to this shopping list. This lets
     * you perform a scripting info refresh synchronously.
     */
    public synchronized void refreshScriptingInfo() {
        if (scriptingListeners != null  &&  !scriptingListeners.isEmpty()) {
            ProtectedScriptingInfo si = scriptInfo;
            // Locks the info object while the shopping list writes into it, so the updatable flag
            // and those writes are not interleaved with other access to it.
            synchronized (si) {
                // Enable updates
                si.setUpdatable(true);
                checkList.refreshScriptingInfo(si);
                // Prevent any updates
                si.setUpdatable(false);
            }
            // At most one scripting event fires per refresh, unlike the per-entry loops used for
            // the other kinds.
            if (si.scriptingInfoChanged()) {
                fireScriptingEvent();
            }
        }
    }

    /** Update sensors with respect to this shopping list. This lets
     * you perform a sensor refresh synchronously.
     */
    public synchronized void refreshSensors() {
        if (sensorListeners != null  &&  !sensorListeners.isEmpty()) {
            SensorEvent e = sensorEvent;
            int[] sensorTbl = sensorUpdateTable;
            // Entries are id-and-value pairs, the layout that SensorImage.fillCheckList writes.
            int tblLen = checkList.refreshSensors(sensorTbl);
            for (int tblNdx = 0; tblNdx < tblLen;) {
                int snsId = sensorTbl[tblNdx++];
                int snsVal = sensorTbl[tblNdx++];
                e.setSensorData(snsId, snsVal);
                fireSensorEvent();
            }
        }
    }

    /** Update servos with respect to this shopping list. This lets
     * you perform a servo refresh synchronously.
     */
    public synchronized void refreshServos() {
        if (servoPropListeners != null  &&  !servoPropListeners.isEmpty()) {
            ServoEvent e = servoPropEvent;
            int[] srvPropTbl = propUpdateTable;
            // Entries are triples of servo id, property index and value, the layout that
            // ServoImage.fillCheckList writes; a tblLen of 6 gives two events.
            int tblLen = checkList.refreshServoProps(srvPropTbl);
            for (int tblNdx = 0; tblNdx < tblLen;) {
                int srvId = srvPropTbl[tblNdx++];
                int propNdx = srvPropTbl[tblNdx++];
                int propVal = srvPropTbl[tblNdx++];
                e.setServoPropData(srvId, propNdx, propVal);
                fireServoPropEvent();
            }
        }
    }

    public synchronized void removeDigoutListener(DigoutListener l) {
	// This is a no-op when no list exists yet; an emptied list stays allocated, and the refresh
	// methods treat an empty list the same as null.
	if (digoutListeners != null)  digoutListeners.remove(l);
    }

    public synchronized void removeScriptingListener(ScriptingListener l) {
	if (scriptingListeners != null)  scriptingListeners.remove(l);
    }

    public synchronized void removeSensorListener(SensorListener l) {
	if (sensorListeners != null)  sensorListeners.remove(l);
    }

    public synchronized void removeServoListener(ServoListener l) {
	if (servoPropListeners  != null)  servoPropListeners.remove(l);
    }

    // -----------------------------
    // Private classes

    private static class ProtectedScriptingInfo extends ScriptingInfo {
        /**
         * Starts as false, so outside a refresh the info reports that it is not updatable.
         */
        private boolean allowUpdates = false;
        public synchronized boolean isUpdatable() {
            return allowUpdates;
        }
        /**
         * This method is private, yet the enclosing PodEventGen calls it, which Java allows for
         * nested classes.
         */
        private synchronized void setUpdatable(boolean allow) {
            allowUpdates = allow;
        }
    }
}
