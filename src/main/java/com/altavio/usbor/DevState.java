/*
 * Holds the device's last reported action, command id, free hopper count and time under one lock.
 * Reporting threads call update while command threads block in the wait methods until the device
 * is idle or has a free hopper. update calls notifyAllWaiting only when the action, command id or
 * free hopper count changes. A command-id change stays latched until cmdIdChanged reads and clears
 * it.
 */
package com.altavio.usbor;

import com.altavio.internal.Sync_cp;
import com.altavio.internal.Thread_cp;

/**
 * A DevState instance represents the last known state of the device.
 */
class DevState {
	private int devCmdId;
	private boolean devCmdIdChanged;
	
	private int devAction;
	private int devFreeHoppers;
	private int devUsborTime;

	private Sync_cp sync;

	public DevState() {
		// Starting as busy makes waitForDevIdle block until a report says idle.
		devAction = DeviceDefs.RBT_ACTION_BUSY;
		devCmdId = 0;
		devFreeHoppers = 0;
		devUsborTime = 0;
		devCmdIdChanged = false;
		sync = new Sync_cp();
	}

	boolean cmdIdChanged() {
		synchronized (sync) {
			boolean changed = devCmdIdChanged;
			devCmdIdChanged = false;
			return changed;
		}
	}

	boolean isHopperFree() {
		synchronized (sync) {
			return (devFreeHoppers > 0);
		}
	}
	
	/**
	 * Update this DevState per report from the device.  Notify
	 * anyone waiting on the dev state if anything changed.
	 */
	void update(int newAction, int newCmdId, int freeHoppers, int usborTime) {
		synchronized (sync) {
			boolean cmdIdDiffers = (newCmdId != devCmdId);
			// The OR keeps an unread change latched even if a later report brings back the old id.
			devCmdIdChanged = devCmdIdChanged || cmdIdDiffers;
			boolean notify = cmdIdDiffers ||
					(freeHoppers != devFreeHoppers) ||
					(newAction != devAction);
			devAction = newAction;
			devCmdId = newCmdId;
			devFreeHoppers = freeHoppers;
			devUsborTime = usborTime;
			if (notify)
				sync.notifyAllWaiting();
		}
	}

	void waitForDevFreeHopper() throws InterruptedException {
		synchronized (sync) {
			while (devFreeHoppers < 1) {
				sync.waitOn(5000);
			}
			Thread_cp.throwIfInterrupted();
		}
	}

	void waitForDevIdle() throws InterruptedException {
		synchronized (sync) {
			while (devAction != DeviceDefs.RBT_ACTION_IDLE) {
				sync.waitOn(5000);
			}
			Thread_cp.throwIfInterrupted();
		}
	}
}
