/*
 * Keeps a single process-wide list of attached cameras in step with the native camera layer. A
 * background thread calls refreshList about once a second; each call drops cameras reported as
 * ghosts and attaches new handles. Each attached camera takes its name and settings from a
 * CamConfig item keyed by its persistent ID, and its live settings are copied back on detach. The
 * config file is written on attach and at shutdown. camList, invalidCamList and the camListMod
 * change counter are guarded by the camList lock, and clients poll buildUsborListXmlIfDiff to
 * rebuild their view only after a change.
 */
package com.altavio.camera;

import com.altavio.internal.CamException;
import com.altavio.internal.Log;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;

import java.util.ArrayList;
import java.util.List;

public class CamManager {

	
	private static final CamManager instance;
	private static final int MAX_CAMERAS = 64;
	static {  // Must be below definition of instance
		NativeCam.initLib();  // must be first
		instance = new CamManager();
		// Runs during class initialization, so loading the class starts the monitor thread.
		instance.startup();
	}
	
	
	public static final CamManager get() { return instance; }
	public static final void initialize() { }  // to force init c'tor


	private CamConfig config;
	private final Thread_cp monitorThread;
	private final WorkerState state = new WorkerState();
	/**
	 * invalidCamList holds cameras hidden from the XML list until refreshList removes them as
	 * ghosts.
	 */
	private final List camList, invalidCamList;
	/**
	 * Change counter; it starts at 1 and is never 0.
	 */
	private int camListMod;


	protected CamManager() {
		monitorThread = new MonitorThread();
		camList = new ArrayList(4);
		invalidCamList = new ArrayList(4);
		camListMod = 1;

		String xmlFileName = RbxUtil.getAltavioUserFilePath("last.rbxCamConfig");
		try {
			// Any read failure falls back to a freshly constructed config.
			config = CamConfig.readCamConfig(xmlFileName);
		} catch(Exception ex) {
			config = new CamConfig();
		}
	}


	private void addCamToList(Cam cam) {
		camList.add(cam);
		bumpCamListMod();
	}


	/**
	 * When the client already has the current counter, returns clientMod and writes nothing.
	 * Otherwise it appends the list of cameras that are not invalidated and returns the counter
	 * the client should send next time. A client passing 0 always receives the list, because the
	 * counter is never 0.
	 */
	public int buildUsborListXmlIfDiff(XmlMsgBuilder xmlMsg, int clientMod) {
		synchronized (camList) {
			if (camListMod == clientMod) return clientMod;

			// This count relies on every invalidated camera also being in camList.
			int validCount = camList.size() - invalidCamList.size();
			xmlMsg.openElem(XmlLits.TAG_camList).elemInt(XmlLits.TAG_numCams, validCount);

			for (int i = 0, size = camList.size(); i < size; i++) {
				Cam cam = (Cam) camList.get(i);
				if (!invalidCamList.contains(cam)) {
					 xmlMsg.beginOpenElem(XmlLits.TAG_camera)
					 	.attrStr(XmlLits.ATTR_name, cam.getName())
						.endEmptyElem();
				}
			}
			xmlMsg.closeElem(XmlLits.TAG_camList);
			return camListMod;
		}
	}


	/**
	 * The counter runs on through negative values after overflow; when it reaches 0 (for example
	 * -1 + 1) it jumps to 1, so 0 stays reserved.
	 */
	private void bumpCamListMod() {
		camListMod++;
		if (camListMod == 0) camListMod = 1;
	}

	
	/**
	 * Runs from refreshList with the camList lock held. A NativeCamException while reading the ID
	 * or building the Cam leaves the camera unlisted, so the next refresh tries it again. Failures
	 * setting bandwidth or saving the config are ignored, and the camera is still added.
	 */
	private void camAttached(int nativeHandle) {
		Cam cam;
		CamConfigItem item;

		try {
			String persisId = NativeCam.getPersistentId(nativeHandle);
			item = config.getOrCreateItem(persisId);
			cam = new Cam(nativeHandle, item.name);
		} catch (NativeCamException ex) { return; }

		String xmlFileName = RbxUtil.getAltavioUserFilePath("last.rbxCamConfig");
		try {
			CamConfig.writeCamConfig(config, xmlFileName);
		} catch (RbxIOException ex) { }  // Silent failure

		try {
			cam.setUsbBandwidth(item.usbBandwidth);
		} catch(CamException ex) { }
		cam.setVisionParameters(item.visionParams);
		addCamToList(cam);
	}

	
	/**
	 * Copies the camera's live settings into its config item before shutting it down, so a later
	 * attach with the same persistent ID restores them.
	 */
	private void camDetached(Cam cam) {
		CamConfigItem item = config.getItemByName(cam.getName());
		item.visionParams = cam.getVisionParams();
		item.usbBandwidth = cam.getUsbBandwidth();

		cam.shutdown();
		removeCamFromList(cam);
	}


	void camInvalidated(Cam cam) {
		synchronized (camList) {
			// Ignored once the manager is no longer alive; a camera already marked is not added
			// again, so the counter is bumped only once.
			if (!state.isAlive()) return;
			
			if (!invalidCamList.contains(cam)) {
				invalidCamList.add(cam);
				bumpCamListMod();
			}
		}
	}


	/**
	 * Takes no lock itself, so callers must hold the camList lock.
	 */
	private Cam getCam(int nativeHandle) {
		for (int i = 0; i < camList.size(); i++) {
			Cam cam = (Cam) camList.get(i);
			if (cam.nativeHandle == nativeHandle) return cam;
		}
		return null;
	}


	public Cam getCamByName(String name) {
		synchronized (camList) {
			for (int i = 0; i < camList.size(); i++) {
				Cam cam = (Cam) camList.get(i);
				if (cam.getName().equals(name)) return cam;
			}
		}
		return null;
	}


	public int getCamCount() {
		synchronized (camList) { return camList.size(); }
	}


	public int getCamListMod() {
		synchronized (camList) { return camListMod; }
	}


	/**
	 * Returns a snapshot, so later changes to the list do not alter the array.
	 */
	public Cam[] getCams() {
		synchronized (camList) {
			Cam[] arr = new Cam[camList.size()];
			camList.toArray(arr);
			return arr;
		}
	}
	
	
	/**
	 * Synchronized on the manager so the monitor thread and outside callers never refresh at the
	 * same time; locks are taken in the order manager, then camList.
	 */
	public synchronized void refreshList() {
		int i, handle;

		NativeCam.refreshCamList();
			
		synchronized (camList) {
			// i advances only when nothing is removed, because a removal shifts the next entry
			// into slot i.
			for (i = 0; i < invalidCamList.size(); ) {
				Cam cam = (Cam) invalidCamList.get(i);
				if (cam.isGhost()) { 
					invalidCamList.remove(cam);
				} else i++;
			}
			
			for (i = 0; i < camList.size(); ) {
				Cam cam = (Cam) camList.get(i);
				if (cam.isGhost()) { 
					// camDetached removes cam from camList, so i stays put.
					camDetached(cam);
				} else i++;
			}
			
			
		}

		// Scans native slots 0–63, skipping zero handles and unsupported cameras; handles already
		// listed are not attached again.
		for (i = 0; i < MAX_CAMERAS; i++) {
			handle = NativeCam.getHandle(i);
			if (handle != 0 && NativeCam.getHealthCode(handle) != CamHealth.UNSUPPORTED) {
				synchronized (camList) {
					if (getCam(handle) == null) {
						camAttached(handle);
					}
				}
			}
		}
	}


	private void removeCamFromList(Cam cam) {
		camList.remove(cam);
		invalidCamList.remove(cam);
		bumpCamListMod();
	}


	public void shutdown() {
		// Only the first call continues; later calls return once setDying reports false.
		if (!state.setDying()) return;
		Log.get().trace(this, "shutdown", "begin");

		monitorThread.halt();
		// Skips the wait when called on the monitor thread, which would otherwise wait for its own
		// halt.
		try { if (!monitorThread.isCurrentThread()) monitorThread.waitUntilHalted(); }
		catch (InterruptedException ex) {}

		synchronized (camList) {
			// Iterates over a snapshot because camDetached removes entries from camList.
			Cam[] arr = getCams();
			for (int i = 0; i < arr.length; i++) camDetached(arr[i]);
		}

		String xmlFileName = RbxUtil.getAltavioUserFilePath("last.rbxCamConfig");
		try {
			CamConfig.writeCamConfig(config, xmlFileName);
		} catch (RbxIOException ex) { }

		Log.get().trace(this, "shutdown", "end");
	}



	private void startup() {
		Log.get().trace(this, "startup", "begin");

		synchronized (state) {
			state.setStarting();
			monitorThread.start();
			state.setWorking();
		}
		
		Log.get().trace(this, "startup", "end");
	}


	public String toString() { return "CamManager"; }


	private class MonitorThread extends Thread_cp {
		private final int REFRESH_INTERVAL_MS = 1000;

		MonitorThread() {
			super("Altavio-CamManager Monitor");
		}

		public void run() {
			try {
				while (!shouldHalt()) {
					// Sleeps before refreshing, so the first refresh comes about one second after
					// startup; an interrupt ends the loop.
					Thread.sleep(REFRESH_INTERVAL_MS);
					refreshList();
				}
			} catch (InterruptedException ex) { }
		}
	}

}
