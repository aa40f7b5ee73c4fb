/*
 * Wraps one attached device reached through a native handle, covering its lifecycle, XML task
 * messaging and device updates. The constructor takes a native reference, reads the serial and
 * owner, and checks the firmware status; when the status is healthy it restarts the firmware and
 * opens the message queues. startup() then runs the inner reader thread, identifies the device,
 * sends heartbeat intervals and starts the pods. Package-private callbacks record what the device
 * reports under podListLock. Tasks are tracked as chats keyed by a message id until they succeed
 * or time out, and any failure funnels through invalidate, which hands teardown to
 * shutdownInternal on a separate thread.
 */
package com.altavio.usbor;

import com.altavio.internal.Log;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxRuntimeException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.Thread_cp;
import com.altavio.internal.Token;
import com.altavio.internal.UsborException;
import com.altavio.internal.Vector_cp;
import com.altavio.internal.WorkerState;
import com.altavio.internal.xml.XmlChat;
import com.altavio.internal.xml.XmlChatManager;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.usbor.config.CfgConfig;
import com.altavio.usbor.config.CfgDigout;
import com.altavio.usbor.config.CfgPod;
import com.altavio.usbor.config.CfgQuadrature;
import com.altavio.usbor.config.CfgSensor;
import com.altavio.usbor.config.CfgServo;
import com.altavio.usbor.config.ConfigException;

public class NxsUsbor {
	static {
		// The native library is loaded once, at class initialisation, before any instance can call
		// NativeUsbor.
		NativeUsbor.initLib();
	}

	public static final String TARGET_FIRMWARE_VER = "1.0.0";
	/**
	 * Fallback used by initialHeartbeatIntervals when the property value is missing or fails
	 * isValidHeartbeatInterval.
	 */
	public static final int DEFAULT_PHB_INTERVAL = 20;
	public static final int DEFAULT_SHB_INTERVAL = 20;
	/**
	 * Always sent as-is; it is not read from a property, and 63 is the top of the valid range.
	 */
	public static final int DEFAULT_UHB_INTERVAL = 63;

	private final String serialNum;
	private final String name;
	private final String ownerName;
	private final int nativeHandle;
	/**
	 * Set once NativeUsbor.ref succeeds; release calls unref only while it is set and then clears
	 * it.
	 */
	private volatile boolean hasNativeRef;
	private final WorkerState state = new WorkerState();
	private final XmlChatManager chatMgr = new XmlChatManager();
	/**
	 * Registered reps; registerRep, unregisterRep and fireCry synchronize on this vector itself.
	 */
	private final Vector_cp reps = new Vector_cp();

	/**
	 * Guards pods, calibValues and the identified transition, and makes the firmware and config
	 * callbacks stop writing once identity has arrived.
	 */
	private final Object podListLock = new Object();
	private Pod[] pods = new Pod[0];
	private volatile String firmVer = "unknown";
	private final boolean goodFirmware;
	private volatile String configName = "";
	private volatile int configId = 0;
	/**
	 * Empty until identityReceived, so getCalibForPort returns 100 for every port before then.
	 */
	private volatile int[] calibValues = new int[0];
	private volatile boolean updatingDevice = false;
	private volatile boolean resettingDevice = false;
	private final XmlMsgBuilder msgBuilder = new XmlMsgBuilder(false);
	/**
	 * Read and advanced only while holding the msgBuilder lock in sendTask.
	 */
	private int nextMsgId = 1;
	/**
	 * Normally set by identityReceived, but startup also forces it true when firmware is bad or
	 * startup throws, so getPods stops throwing.
	 */
	private volatile boolean identified;
	private volatile boolean initializing = true;

	/**
	 * Built in the constructor, but started only by startup and only when firmware is good.
	 */
	private final DeviceMsgReader msgReader;

	/**
	 * Only a failure to take the native reference aborts construction; failures reading the
	 * serial, owner or status degrade to fallback values instead.
	 */
	NxsUsbor(int nativeUsborHandle) throws UsborException {
		this.nativeHandle = nativeUsborHandle;

		// Try to set a reference to the native usbor on behalf of this instance. This ref
		// will be released upon removal.
		try {
			NativeUsbor.ref(nativeHandle);
			hasNativeRef = true;
		} catch (NativeUsborException ex) {
			throw new UsborException("Failed to get reference to native Usbor");
		}

		// Get Serial Number from Native Usbor
		String tmpSerial;
		try {
			// The serial also serves as the display name, so "unknown" becomes the name when the
			// read fails.
			tmpSerial = NativeUsbor.getSerialNumber(nativeUsborHandle);
		} catch (NativeUsborException ex) {
			tmpSerial = "unknown";
		}
		this.serialNum = tmpSerial;
		this.name = tmpSerial;

		// Try to get Device Owner Name from native usbor. Falls back to an empty string
		// if it cannot be read.
		String tmpOwner;
		try {
			tmpOwner = NativeUsbor.getOwnerName(nativeUsborHandle);
		} catch (NativeUsborException ex) {
			tmpOwner = "";
		}
		ownerName = tmpOwner;

		// Determine if the device's current firmware is "good".
		boolean healthyFirmware;
		// A failed status read counts as unhealthy firmware.
		try {
			healthyFirmware = isDeviceFirmwareHealthy();
		} catch (NativeUsborException ex) {
			healthyFirmware = false;
		}
		// Configure and restart healthy firmware, then open the message queues.
		if (healthyFirmware) {
			try {
				// The system property picks shutdown behaviour 1 when true and 0 otherwise, and it
				// is applied before the firmware restart.
				boolean warm = RbxUtil.getSystemPropertyBool("com.altavio.usbor.warmShutdown", false);
				NativeUsbor.setShutdownBehavior(nativeUsborHandle, warm ? 1 : 0);
				NativeUsbor.restartFirmware(nativeUsborHandle);
				NativeUsbor.openQueues(nativeUsborHandle);
			} catch (NativeUsborException ex) {
				// Any native failure during setup marks the firmware as not good, so sendBytes and
				// sendTask later avoid the queues.
				healthyFirmware = false;
			}
		} else {
			Log.get().log(1, "Usbor device needs firmware update. Serial #: " + this.serialNum);
		}

		if (!healthyFirmware)
			firmVer = "unknown";

		// Fixed for the life of the instance; it decides whether the reader runs and whether tasks
		// actually reach the device.
		goodFirmware = healthyFirmware;
		msgReader = new DeviceMsgReader();
	}

	/**
	 * Takes the usbor out of service before an update: it marks the state as dying with the update
	 * reason, notifies the manager and the reps, shuts down the pods and halts the reader. Closing
	 * the queues and shutting down the firmware are left to endDeviceUpdate.
	 */
	private void beginDeviceUpdate(String updateType) {
		updatingDevice = true;
		state.setDying(updateType, null);
		UsborManager.get().usborInvalidated(this);

		// Removing from the front until the list is empty invalidates each rep once and leaves
		// none registered.
		while (reps.size() > 0) {
			UsborRep rep = (UsborRep) reps.remove(0);
			rep.invalidate(updateType, null);
		}

		// Shutdown pods if the usbor has already been identified.
		if (identified) {
			Pod pod[] = getPods();
			for (int i = 0; i < pod.length; i++)
				pod[i].shutdown();
		}

		if (goodFirmware) {
			Log.get().log(4, "shutting down DMP");
			msgReader.halt();
			try {
				msgReader.waitUntilHalted();
			} catch (InterruptedException ex) {
				// Restores the interrupt flag so callers further up can still see it.
				Thread_cp.interruptCurrent();
			}
		}

		chatMgr.abortAll();
	}

	/**
	 * Reuses the given builder or creates one. It requires identification because getPods throws
	 * before then. The pod count is written before each pod's own identity XML, in list order.
	 */
	public XmlMsgBuilder buildIdentityMsg(XmlMsgBuilder xmlMsg) {
		if (xmlMsg == null)
			xmlMsg = new XmlMsgBuilder();

		Pod[] pod = getPods();
		xmlMsg.openMsg()
				.openElem(XmlLits.TAG_identifyUsbor)
				.elemStr(XmlLits.TAG_name, name)
				.elemStr(XmlLits.TAG_serialNum, serialNum)
				.elemStr(XmlLits.TAG_firmVersion, firmVer)
				.elemStr(XmlLits.TAG_configName, configName)
				.elemInt(XmlLits.TAG_configId, configId)
				.elemInt(XmlLits.TAG_numPods, pod.length);

		for (int i = 0; i < pod.length; i++)
			pod[i].buildIdentityXml(xmlMsg);

		xmlMsg.closeElem(XmlLits.TAG_identifyUsbor)
				.closeMsg();
		return xmlMsg;
	}

	boolean canRelay() {
		return !reps.isEmpty();
	}

	void configInfoReceived(String cfgName, int cfgId) {
		synchronized (podListLock) {
			if (!identified) {
				this.configName = cfgName;
				this.configId = cfgId;
			}
		}
	}

	// Called by various threads but should not be used directly by the DMP thread
	// because this could cause a deadlock.
	void demandCompletion(XmlChat chat) throws UsborException, InterruptedException {
		// Waits up to 5000 ms. On timeout the chat is aborted and the whole usbor is invalidated,
		// and the death exception from invalidate is what gets thrown.
		if (!chat.waitForComplete(5000))
		{
			String errMsg = "Device failed to reply within a reasonable amount of time. Command was: " + chat.getMsg();
			chatMgr.abortChat(chat);
			throw invalidate(errMsg, null);
		}
	}

	// Called by various threads but should not be used directly by the DMP thread
	// because this could cause a deadlock.
	void demandSuccess(XmlChat chat) throws UsborException, InterruptedException {
		demandCompletion(chat);
		if (!chat.wasSuccessful())
			throw invalidate("Device command failed unexpectedly. Command was: " + chat.getMsg(), null);
	}

	void demandValid() throws UsborException {
		// fillInStackTrace makes the trace point here instead of at newDeathException.
		if (state.isDoomed())
			throw (UsborException) newDeathException().fillInStackTrace();
	}

	private void deviceIdentify() throws UsborException, InterruptedException {
		// An empty identify element; unless it succeeds within the timeout, the usbor is
		// invalidated.
		XmlMsgBuilder idTask = new XmlMsgBuilder().emptyElem(XmlLits.TAG_identifyUsbor);
		sendTaskDemandSuccess(idTask);
	}

	/**
	 * Finishes an update started by beginDeviceUpdate. A successful update leaves isResetting
	 * true. Native close and shutdown errors are ignored so the state always ends dead.
	 */
	private void endDeviceUpdate(boolean success) {
		updatingDevice = false;
		resettingDevice = success;
		try {
			NativeUsbor.closeQueues(nativeHandle);
		} catch (NativeUsborException ex) {}
		try {
			if (goodFirmware)
				NativeUsbor.shutdownFirmware(nativeHandle);
		} catch (NativeUsborException ex) {}

		// At this point, if the usbor has been marked for removal, but was never freed
		// because of a missing native reference, then free it.
		if (isGhost() && hasNativeRef)
			release();

		state.setDead();
	}

	/**
	 * Delegates to shutdown, which returns at once if the state is already dying.
	 */
	public void finalize() {
		shutdown();
	}

	private void fireCry(byte[] cry) {
		// Holding the reps lock keeps registration from changing the list while each rep is
		// notified.
		synchronized (reps) {
			int size = reps.size();
			for (int i = 0; i < size; i++)
				((UsborRep) reps.get(i)).cry(cry);
		}
	}

	void firmVersionReceived(String devFirmVer) {
		synchronized (podListLock) {
			if (!identified)
				firmVer = devFirmVer;
		}
	}

	/**
	 * Builds a config from the current pods, so it needs identification first. Constable servo
	 * properties get fixed values rather than the servo's live values: P0POS 800, MAXSPD, ACCEL
	 * and DECEL 1, and every other property 0. Each property's type comes from srv.isPropertyVar.
	 */
	public CfgConfig generateConfig() throws ConfigException {
		CfgConfig cfg = new CfgConfig();
		cfg.setName(getConfigName());

		Pod[] allPods = getPods();
		for (int i = 0; i < allPods.length; ++i) {
			Pod pod = allPods[i];
			CfgPod cfgPod = cfg.createPod(pod.getName());

			// Add all servos to the config
			Servo[] servos = pod.getServos();
			for (int j = 0; j < servos.length; ++j) {
				CfgServo cfgServo;
				Servo srv = servos[j];
				// Only jump and ramp servos are exported; a servo of any other type is skipped
				// before its flags are set.
				if (srv.type == DeviceDefs.PART_TYPE_JUMP_SERVO)
					cfgServo = cfg.createJumpServo(srv.port, srv.getName(), cfgPod, -1);
				else if (srv.type == DeviceDefs.PART_TYPE_RAMP_SERVO)
					cfgServo = cfg.createVtServo(srv.port, srv.getName(), cfgPod, -1);
				else
					continue;
				cfgServo.setAbsiEnabled(srv.getAbsiEnabled());
				cfgServo.setDecelTracksAccel(srv.getDecelTracksAccel());

				ServoProperty[] props = ServoProperty.getConstableProperties();
				for (int k = 0; k < props.length; ++k) {
					ServoProperty prop = props[k];

					int val = 0;
					if (prop == ServoProperty.P0POS)
						val = 800;
					else if (prop == ServoProperty.MAXSPD)
						val = 1;
					else if (prop == ServoProperty.ACCEL || prop == ServoProperty.DECEL)
						val = 1;

					cfgServo.setPropertyValue(prop, val);
					cfgServo.setPropertyType(prop, srv.isPropertyVar(prop));
				}
			}

			// Add all Digouts
			Digout[] digouts = pod.getDigouts();
			for (int j = 0; j < digouts.length; ++j) {
				Digout dig = digouts[j];
				CfgDigout cfgDigout = cfg.createDigout(dig.port, dig.getName(), cfgPod, -1);
				cfgDigout.setAbsiEnabled(dig.getAbsiEnabled());
			}

			// Add all Sensors
			Sensor[] sensors = pod.getSensors();
			for (int j = 0; j < sensors.length; ++j) {
				CfgSensor cfgSensor;
				Sensor sns = sensors[j];
				// Only 8SENSOR parts become ADC entries and QSENSOR parts become quadrature
				// entries that carry maxLow and minHigh; other sensor types are dropped.
				if (sns.type == DeviceDefs.PART_TYPE_8SENSOR)
					cfgSensor = cfg.createAdc(sns.port, sns.getName(), cfgPod, -1);
				else if (sns.type == DeviceDefs.PART_TYPE_QSENSOR) {
					cfgSensor = cfg.createQuadrature(sns.port, sns.getName(), cfgPod, -1);
					((CfgQuadrature) cfgSensor).setMaxLow(((QuadSensor) sns).maxLow);
					((CfgQuadrature) cfgSensor).setMinHigh(((QuadSensor) sns).minHigh);
				}
			}
		}

		// The id is set last, from the configId the device reported.
		cfg.setId(getConfigId());
		return cfg;
	}

	int getCalibForPort(int port) {
		synchronized (podListLock) {
			// Ports are 1-based and map to index port-1. With the 34 values updateCalibration
			// sends, ports 1 to 32 map to indices 0 to 31, and any other port returns 100.
			if (port < 1 || port > calibValues.length - 2)
				return 100;
			else
				return calibValues[port - 1];
		}
	}

	public int[] getCalibration() {
		// Returns the field's array itself, which is replaced whole by identityReceived.
		return calibValues;
	}

	public String getCauseOfDeath() {
		return state.isDoomed() ? state.getCauseOfDeathStr() : "";
	}

	public int getConfigId() {
		return this.configId;
	}

	public String getConfigName() {
		return this.configName;
	}

	public String getFirmwareVersion() {
		return this.firmVer;
	}

	public String getName() {
		return name;
	}

	Pod getPod(int robotId) {
		synchronized (podListLock) {
			// robotId is 1-based; before identification pods is empty, so any id returns null.
			if (robotId < 1 || robotId > pods.length)
				return null;
			else
				return pods[robotId - 1];
		}
	}

	public int getPodCount() {
		synchronized (podListLock) {
			// Unlike getPods, this does not require identification and returns 0 before then.
			return pods.length;
		}
	}

	Pod[] getPods() {
		synchronized (podListLock) {
			if (!identified)
				throw new RbxRuntimeException("Cannot get Pod list before Usbor has been identified.");
			else {
				// A copy is returned so callers can iterate without holding podListLock.
				Pod[] copy = new Pod[pods.length];
				System.arraycopy(pods, 0, copy, 0, pods.length);
				return copy;
			}
		}
	}

	public String getSerialNumber() {
		return serialNum;
	}

	void identityReceived(Pod[] podList, int[] calibration) {
		synchronized (podListLock) {
			// Only the first identity is kept; later ones are ignored.
			if (identified)
				return;
			else {
				this.pods = podList;
				this.calibValues = calibration;
				identified = true;
			}
		}
	}

	/**
	 * Reads the property and sensor intervals from system properties. An invalid value is replaced
	 * by its default, and the corrected value is written back to the property. Each interval is
	 * sent as a task that must succeed, or the usbor is invalidated.
	 */
	private void initialHeartbeatIntervals() throws UsborException, InterruptedException {
		int phbInt = RbxUtil.getSystemPropertyInt("com.altavio.usbor.defaultPhbInterval", DEFAULT_PHB_INTERVAL);
		if (!isValidHeartbeatInterval(phbInt)) {
			Log.get().log(1, "Specified Property Heartbeat Interval is invalid: " + phbInt);
			phbInt = DEFAULT_PHB_INTERVAL;
			System.setProperty("com.altavio.usbor.defaultPhbInterval", String.valueOf(phbInt));
		}
		int shbInt = RbxUtil.getSystemPropertyInt("com.altavio.usbor.defaultShbInterval", DEFAULT_SHB_INTERVAL);
		if (!isValidHeartbeatInterval(shbInt)) {
			Log.get().log(1, "Specified Property Heartbeat Interval is invalid: " + shbInt);
			shbInt = DEFAULT_SHB_INTERVAL;
			System.setProperty("com.altavio.usbor.defaultShbInterval", String.valueOf(shbInt));
		}
		int uhbInt = DEFAULT_UHB_INTERVAL;

		setHeartbeatInterval(XmlLits.TAG_propertyHbInt, phbInt);
		setHeartbeatInterval(XmlLits.TAG_propertyHbInt, phbInt);
		setHeartbeatInterval(XmlLits.TAG_sensorHbInt, shbInt);
		setHeartbeatInterval(XmlLits.TAG_usborHbInt, uhbInt);
	}

	/**
	 * setDying returns false when the state is already dying, so only the first call notifies the
	 * manager (skipped for a ghost device) and starts shutdown. Every call returns a death
	 * exception for the caller to throw. Shutdown runs on its own thread because invalidate can be
	 * called from the reader thread, and shutdownInternal waits for that reader to halt.
	 */
	UsborException invalidate(String causeStr, Exception causeEx) {
		boolean alreadyDead = !state.setDying(causeStr, causeEx);
		String causeExStr = causeEx != null ? causeEx.getMessage() : "";
		Log.get().trace(this, "invalidate", causeStr + " - " + causeExStr);

		UsborException retEx = (UsborException) newDeathException().fillInStackTrace();
		if (!alreadyDead)
		{
			// Notify the manager unless the native device is already a ghost
			if(!isGhost())
				UsborManager.get().usborInvalidated(this);
			
			new Thread_cp(
			new Runnable() {
				public void run() {
					shutdownInternal();
				}
			}, "Usbor-Invalidate Shutdown").start();
		}

		return retEx;
	}

	/**
	 * Reads the status of the usbor firmware to see if it is in a "Good State".
	 */
	private boolean isDeviceFirmwareHealthy() throws NativeUsborException {
		// The fourth status byte must be zero; any non-zero value means the firmware needs
		// updating.
		byte[] status = readUsborStatus();
		return status[3] == 0;
	}

	private boolean isDeviceFirmwareRunning() throws NativeUsborException {
		byte[] status = readUsborStatus();
		// The firmware counts as running when the high bit of the first status byte is set.
		return (status[0] & 0x80) != 0;
	}

	public boolean isDeviceUpdating() {
		return updatingDevice;
	}

	public boolean isFirmwareGood() {
		return goodFirmware;
	}

	public boolean isGhost() {
		boolean ghost;
		try {
			ghost = NativeUsbor.isGhost(nativeHandle);
		} catch (NativeUsborException ex) {
			ghost = true;
		}
		return ghost;
	}

	boolean isInitializing() {
		return initializing;
	}

	public boolean isResetting() {
		return resettingDevice;
	}

	public boolean isValid() {
		return state.isAlive();
	}

	private boolean isValidHeartbeatInterval(int hbInt) {
		// Valid values are 5 to 63 inclusive, or 0xff. For example, 4 or 64 is rejected and the
		// default is used instead.
		return hbInt == 0xff || (hbInt >= 5 && hbInt <= 63);
	}

	UsborException newDeathException() {
		return new UsborException("Usbor has been shut down due to the following reason: " + state.getCauseOfDeathStr(), state.getCauseOfDeathEx());
	}

	private byte[] readUsborStatus() throws NativeUsborException {
		byte[] usborStatus = new byte[4];
		// The native call fills the 4-byte buffer and returns the byte count; any other count is
		// an error.
		int siz = NativeUsbor.readUsborStatus(nativeHandle, usborStatus);
		if (siz != 4)
			throw new NativeUsborException("Usbor Status size mismatch.");
		return usborStatus;
	}

	void refresh() throws UsborException, InterruptedException {
		XmlMsgBuilder refreshTask = new XmlMsgBuilder().emptyElem(XmlLits.TAG_refreshUsbor);
		sendTaskDemandSuccess(refreshTask);
	}

	private void refreshPods() throws UsborException, InterruptedException {
		// Each pod is refreshed in order; the first exception stops the loop and propagates.
		Pod pod[] = getPods();
		for (int i = 0; i < pod.length; i++)
			pod[i].refresh();
	}

	// entities can register themselves as reps to be notified of errors that occur
	// on Usbor
	void registerRep(UsborRep rep) throws UsborException {
		// demandValid runs inside the reps lock, so a doomed usbor rejects new reps. Registering
		// the same rep twice has no effect.
		Log.get().log(2, this, null, "Usbor Rep Added: " + rep.getName());
		synchronized (reps) {
			demandValid();
			if (!reps.contains(rep))
				reps.add(rep);
		}
	}

	void relayUsborHeartbeat(byte[] msg) {
		fireCry(msg);
	}

	void release() {
		// Safe to call repeatedly: unref errors are ignored and the flag is cleared either way.
		if (hasNativeRef) {
			try {
				NativeUsbor.unref(nativeHandle);
			} catch (NativeUsborException ex) {
			}
			hasNativeRef = false;
		}
	}

	XmlChat removePendingChat(int msgId) {
		return chatMgr.removePendingChat(msgId);
	}

	/**
	 * Sends raw bytes with no message id or chat, so nothing waits for a reply. The update methods
	 * use it.
	 */
	void sendBytes(byte[] bytes) throws UsborException {
		if (goodFirmware) {
			try {
				NativeUsbor.sendBytes(nativeHandle, bytes);
			} catch (NativeUsborException ex) {
				throw invalidate("Error sending bytes to device.", ex);
			}
		} else {
			throw new UsborException("Cannot send bytes to device. Firmware update needed.");
		}
	}

	XmlChat sendTask(XmlMsgBuilder task) throws UsborException {
		final int msgId;
		final String fullMsg;
		synchronized (msgBuilder) {
			// Message ids cycle from 1 to 255; after id 255 is used, the next id is 1.
			if (nextMsgId > 255 || nextMsgId < 1)
				nextMsgId = 1;
			msgId = nextMsgId++;
			fullMsg = msgBuilder.openMsg(msgId).append(task).closeMsg().toString();
		}

		// The chat is registered before the message is sent, so it is already pending when the
		// reply is handled.
		XmlChat chat = chatMgr.startChat(msgId, fullMsg);
		if (goodFirmware) {
			try {
				NativeUsbor.sendMessage(nativeHandle, fullMsg);
			} catch (NativeUsborException ex) {
				throw invalidate("Error sending message to device.", ex);
			} catch (Exception ex) {
				Log.get().log(ex);
			}
		} else {
			// Without good firmware nothing is sent, and the chat completes at once as successful.
			chatMgr.removePendingChat(msgId);
			chat.ok();
		}

		return chat;
	}

	XmlChat sendTaskDemandCompletion(XmlMsgBuilder task) throws UsborException, InterruptedException {
		XmlChat chat = sendTask(task);
		demandCompletion(chat);
		return chat;
	}

	void sendTaskDemandSuccess(XmlMsgBuilder task) throws UsborException, InterruptedException {
		XmlChat chat = sendTaskDemandCompletion(task);
		demandSuccess(chat);
		// The chat is recycled and not returned, so callers cannot touch it after reuse.
		chat.recycle();
	}

	void setHeartbeatInterval(Token hbIntTag, int interval) throws UsborException, InterruptedException {
		XmlMsgBuilder hbTask = new XmlMsgBuilder().elemInt(hbIntTag, interval);
		sendTaskDemandSuccess(hbTask);
	}

	void shutdown() {
		// Only the first of shutdown or invalidate proceeds; a later call returns here.
		if (!state.setDying("External shutdown."))
			return;

		Log.get().trace(this, "shutdown", "begin");
		shutdownInternal();
		Log.get().trace(this, "shutdown", "end");
	}

	/**
	 * Tears down in a fixed order. It invalidates the reps with the recorded cause, shuts down the
	 * pods, halts the reader and closes the queues, then waits for the reader. After that it
	 * aborts pending chats, shuts down the firmware, releases the native reference for a ghost
	 * device and finally marks the state dead.
	 */
	private void shutdownInternal() {
		String reasonStr = state.getCauseOfDeathStr();
		Exception reasonEx = state.getCauseOfDeathEx();
		String reasonExMsg = (reasonEx != null) ? reasonEx.getMessage() : "";
		Log.get().log(2, this, "shutdownInternal", "Usbor is shutting down due to the following reason:\n   " + reasonStr + " - " + reasonExMsg);

		while (reps.size() > 0) {
			UsborRep rep = (UsborRep) reps.remove(0);
			rep.invalidate(reasonStr, reasonEx);
		}

		// Shutdown pods if the usbor has already been identified.
		if (identified) {
			Pod[] pod = getPods();
			for (int i = 0; i < pod.length; i++)
				pod[i].shutdown();
		}

		if (goodFirmware) {
			Log.get().trace(this, "shutdownInternal", "shutting down DMP");
			msgReader.halt();
			try {
				NativeUsbor.closeQueues(nativeHandle);
			} catch (NativeUsborException ex) {}
			try {
				msgReader.waitUntilHalted();
			} catch (InterruptedException ex) {
				Thread_cp.interruptCurrent();
			}
		}
		chatMgr.abortAll();

		try {
			if (goodFirmware)
				NativeUsbor.shutdownFirmware(nativeHandle);
		} catch (NativeUsborException ex) {}

		// At this point, if the usbor has been marked for removal, but was never freed
		// because of a missing native reference, then free it.
		if (isGhost() && hasNativeRef)
			release();

		state.setDead();
		Log.get().trace(this, "shutdownInternal", "end");
	}

	private void startPods() throws UsborException {
		Pod[] pod = getPods();
		for (int i = 0; i < pod.length; i++) {
			pod[i].startup();
		}
	}

	void startup() throws InterruptedException {
		Log.get().trace(this, "startup", "begin");
		// The state moves from starting to working under its own lock, with the reader started in
		// between.
		synchronized (state) {
			state.setStarting();

			if (goodFirmware)
				msgReader.start();

			state.setWorking();
		}

		if (goodFirmware) {
			try {
				int totalSleep = 0;
				// Polls every 25 ms; the check fails once totalSleep exceeds 5000, that is after
				// 201 sleeps or 5025 ms.
				while (!msgReader.isRunning()) {
					if (totalSleep > 5000) {
						// The reader is halted before invalidating, so teardown does not race a
						// reader that starts late.
						msgReader.halt();
						throw invalidate("Timed out waiting for message reader to start.", null);
					}

					Thread_cp.sleep(25);
					totalSleep += 25;
				}

				// Identify first so firmVer is known before the version check, then send
				// heartbeats, refresh and start the pods, and reset the reader's statistics.
				deviceIdentify();

				synchronized (podListLock) {
					// Reject the incompatible firmware version.
					if (firmVer.equals("00.00.08.00"))
						throw invalidate("Incompatible firmware version", null);
				}

				// Send the initial heartbeat intervals to the device.
				initialHeartbeatIntervals();
				refreshPods();
				startPods();

				msgReader.resetPerformanceStats();
			} catch (UsborException ex) {
				// On failure invalidate has already run; the flag is forced so later getPods calls
				// do not throw during teardown.
				identified = true;
			}
		}
		else
		{
			identified = true;
		}
		// Cleared whether startup succeeded or not.
		initializing = false;
		Log.get().trace(this, "startup", "end");
	}

	/**
	 * Sends a stop command to each pod. Device errors are ignored and an interrupt is only
	 * recorded, so every pod is tried before the interrupt flag is restored.
	 */
	void stopPods() {
		boolean interrupted = false;
		Pod[] allPods = getPods();
		for (int i = 0; i < allPods.length; ++i) {
			try {
				allPods[i].stopPodCmd("Usbor");
			} catch (UsborException ex) {
			} catch (InterruptedException ex) {
				interrupted = true;
			}
		}
		if(interrupted)
			Thread_cp.interruptCurrent();
	}

	public String toString() {
		return name;
	}

	void unregisterRep(UsborRep rep) {
		Log.get().log(2, this, null, "Usbor Rep Removed: " + rep.getName());
		boolean doStop = false;
		// Pods are stopped only when this removal empties a list that was not already empty, and
		// the stop happens outside the reps lock.
		synchronized (reps) {
			int prevSize = reps.size();
			reps.remove(rep);

			// If the last rep has been removed, then stop all pods
			if (reps.size() == 0 && prevSize != 0)
				doStop = true;
		}

		if (doStop)
			stopPods();
	}

	/**
	 * Requires exactly 34 values, each from 0 to 255, all checked before beginDeviceUpdate so bad
	 * input leaves the device untouched. The message is an ASCII header with message id 0, the 34
	 * raw bytes, and an ASCII tail.
	 */
	public void updateCalibration(int[] newValues) throws UsborException {
		if (newValues.length != 34)
			throw new UsborException("Invalid length of calibration list: " + newValues.length + ". Requires 34 values");

		XmlMsgBuilder xmb = new XmlMsgBuilder();
		xmb.openMsg(0).openElem(XmlLits.TAG_calibration);

		byte[] headerBytes = RbxUtil.toAscii(xmb.toString());

		byte[] valBytes = new byte[34];
		for (int i = 0; i < valBytes.length; ++i) {
			int val = newValues[i];
			if (val < 0 || val > 255)
				throw new UsborException("Invalid calibration value: " + val + ". Must be between 0 and 255.");
			valBytes[i] = (byte) (val & 0xFF);
		}

		// The builder is cleared and reused for the closing tags only.
		xmb.clear().closeElem(XmlLits.TAG_calibration).closeMsg();
		byte[] tailBytes = RbxUtil.toAscii(xmb.toString());

		int totalSize = headerBytes.length + valBytes.length + tailBytes.length;
		byte[] fullMsg = new byte[totalSize];
		System.arraycopy(headerBytes, 0, fullMsg, 0, headerBytes.length);
		System.arraycopy(valBytes, 0, fullMsg, headerBytes.length, valBytes.length);
		System.arraycopy(tailBytes, 0, fullMsg, headerBytes.length + valBytes.length, tailBytes.length);

		// The finally block always runs endDeviceUpdate, with success false when sending failed
		// and invalidate has thrown.
		boolean success = false;
		try {
			beginDeviceUpdate("Device Calibration is being updated.");
			sendBytes(fullMsg);
			success = true;
		} catch (UsborException ex) {
			throw invalidate("Error updating device calibration", ex);
		} finally {
			endDeviceUpdate(success);
		}
	}

	public void updateConfig(byte[] configLoader, byte[] config) throws UsborException {
		byte[] headerBytes = RbxUtil.toAscii("<msg id=\"1\"> <cfg>");
		byte[] tailBytes = RbxUtil.toAscii("</cfg></msg>");

		// The loader bytes and config bytes are placed raw, in that order, between a fixed ASCII
		// header with message id 1 and a matching tail.
		int totalSize = headerBytes.length + configLoader.length + config.length + tailBytes.length;
		byte[] fullMsg = new byte[totalSize];
		System.arraycopy(headerBytes, 0, fullMsg, 0, headerBytes.length);
		System.arraycopy(configLoader, 0, fullMsg, headerBytes.length, configLoader.length);
		System.arraycopy(config, 0, fullMsg, headerBytes.length + configLoader.length, config.length);
		System.arraycopy(tailBytes, 0, fullMsg, headerBytes.length + configLoader.length + config.length, tailBytes.length);

		boolean success = false;
		try {
			beginDeviceUpdate("Device Configuration is being updated.");
			sendBytes(fullMsg);
			success = true;
		} catch (UsborException ex) {
			throw invalidate("Error updating device configuration", ex);
		} finally {
			endDeviceUpdate(success);
		}
	}

	public void updateFirmware(byte[] newFirmware) throws UsborException {
		boolean success = false;
		try {
			beginDeviceUpdate("Device Firmware is being updated.");
			// Goes to the native update call directly instead of through sendBytes, so it does not
			// check goodFirmware.
			NativeUsbor.updateFirmware(nativeHandle, newFirmware);
			success = true;
		} catch (NativeUsborException ex) {
			throw invalidate("Error updating device firmware.", ex);
		} finally {
			endDeviceUpdate(success);
		}
	}

	public void updateSerialNumber(String newSerial) throws UsborException, IllegalArgumentException {
		// Null or any length other than 11 characters is rejected before the device update starts.
		if (newSerial == null || newSerial.length() != 11)
			throw new IllegalArgumentException("Invalid serial number: " + newSerial);

		XmlMsgBuilder xmb = new XmlMsgBuilder();
		xmb.openMsg(0).openElem("ssn").pcData(newSerial).closeElem("ssn");

		boolean success = false;
		try {
			beginDeviceUpdate("Device Serial Number is being updated.");
			sendBytes(RbxUtil.toAscii(xmb.toString()));
			success = true;
		} catch (UsborException ex) {
			throw invalidate("Error updating device serial number", ex);
		} finally {
			endDeviceUpdate(success);
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private class DeviceMsgReader extends Thread_cp {
		private DeviceMsgParser msgPsr;
		/**
		 * Guarded by the reader's monitor; startup polls it through isRunning.
		 */
		private boolean running = false;
		/**
		 * volatile so a reset requested from another thread is seen by the reader.
		 */
		private volatile boolean doStatsReset = true;

		private DeviceMsgReader() {
			super("Usbor-DeviceMsgReader");
		}

		synchronized boolean isRunning() {
			return running;
		}

		void resetPerformanceStats() {
			doStatsReset = true;
		}

		/**
		 * Reads with a -1 timeout into an 8192-byte buffer. A positive length is parsed; otherwise
		 * the loop waits up to 500 ms for data. A parse error logs the message and throws
		 * invalidate's exception, which the UsborException catch then swallows. An interrupt ends
		 * the loop quietly, and any other failure invalidates the usbor.
		 */
		public void run() {
			Log.get().trace(this, "run", "begin");

			try {
				msgPsr = new DeviceMsgParser(NxsUsbor.this);
				byte[] readBuf = new byte[8192];

				synchronized (this) {
					// Set only after the parser and buffer exist, so startup's wait also covers
					// their creation.
					running = true;
				}

				while (!shouldHalt()) {
					int msgLen = NativeMsgReader_cp.readMsgBytes(nativeHandle, readBuf, -1);

					if (msgLen > 0) {
						try {
							msgPsr.parse(readBuf, msgLen);
						} catch (RbxParseException ex) {
							Log logger = Log.get();
							logger.log(ex);
							logger.log(0, this, "run", "Parse Error: " + ex.getMessage() + " token: " + ex.getToken() + " pos: " + ex.getPos());
							logger.log(0, "Message was: " + new String(readBuf, 0, msgLen));
							throw invalidate("Erroneous message received from device. Message was: " + new String(readBuf, 0, msgLen), ex);
						}
					} else {
						NativeMsgReader_cp.waitForMsgAvail(nativeHandle, 500);
					}
				}
			} catch (UsborException ex) {

			} catch (NativeUsborException ex) {
				invalidate("Error reading from device.", ex);
			} catch (RbxIOException ex) {
				invalidate("Error reading from device.", ex);
			} catch (InterruptedException ex) {
			} catch (Exception ex) {
				invalidate("Error reading from device.", ex);
			}

			Log.get().trace(this, "run", "end");
		}

		public String toString() {
			return NxsUsbor.this.toString() + "-DeviceMsgReader";
		}
	}
}
