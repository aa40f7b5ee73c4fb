/*
 * Stand-in for a Usbor board and its firmware (see README, stubs/), behind the simulated driver
 * UsborSim. It keeps the board's memory for the life of the process (serial, firmware version and
 * health, the 1536-byte config image, 34 calibration bytes), builds its pods (SimPod) from the
 * config image when the firmware starts, answers the host's messages and sends heartbeats from a
 * 10 ms tick. Raw downloads (calibration, config, serial) and firmware updates are checked,
 * stored, and reset the board: its handle becomes a ghost and it comes back under a new one.
 * Firmware and config-loader files are text: a first line "RBXUSBORBIN firmware|cfgloader x.y.z".
 */
package usborjni;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.altavio.internal.Crc32;
import com.altavio.internal.ParseError;
import com.altavio.usbor.DeviceDefs;
import com.altavio.usbor.config.CfgConfig;

class SimBoard {
	static final int TICK_MS = 10;
	/** Servos move every fifth tick, by at most maxspd. */
	static final int MOVE_TICKS = 5;
	/** A cHb of every pod at least this often, in ticks. */
	static final int CHB_TICKS = 25;
	static final int QUEUE_CAPACITY = 65536;
	static final int HB_OFF = 255;

	private static final Pattern MSG = Pattern.compile(
			"\\s*<msg id=\"(\\d+)\">\\s*<(\\w+)((?:\\s+\\w+=\"[^\"]*\")*)\\s*(?:/>|>([^<]*)</\\2>)\\s*</msg>\\s*", Pattern.DOTALL);
	private static final Pattern ATTR = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern BIN_HEADER = Pattern.compile("RBXUSBORBIN (firmware|cfgloader) (\\d+\\.\\d+\\.\\d+)\\r?\\n[\\s\\S]*");

	// Board memory.
	private String serial;
	private String firmVer = "1.0.0";
	private boolean firmwareGood = true;
	private byte[] config;
	private final byte[] calibration = new byte[34];
	private int shutdownBehavior;

	// Runtime.
	private volatile UsborSim.Device device;
	private volatile boolean queuesOpen;
	private SimPod[] pods = new SimPod[0];
	private SimPod.Servo[] servoByPort = new SimPod.Servo[0];
	private int phbi, shbi, uhbi;
	private Thread ticker;
	private int tick;
	private long bootMs = System.currentTimeMillis();

	private final LinkedList<byte[]> outq = new LinkedList<byte[]>();
	private int queuedBytes, highestBytes, dumpCount, badMsgCount;

	SimBoard(String serial) {
		this.serial = serial;
		try {
			config = CfgConfig.createClassicConfig().buildMicroConfig();
		} catch (Exception ex) {
			throw new IllegalStateException("No factory config: " + ex.getMessage());
		}
		for (int i = 0; i < calibration.length; i++)
			calibration[i] = (byte) 128;
	}

	synchronized String getSerial() {
		return serial;
	}

	UsborSim.Device getDevice() {
		return device;
	}

	synchronized void attached(UsborSim.Device dev) {
		device = dev;
	}

	synchronized int readStatus(byte[] status) {
		status[0] = (byte) (ticker != null ? 0x80 : 0);
		status[3] = (byte) (firmwareGood ? 0 : 1);
		return DeviceDefs.USBOR_USB_USBOR_STATUS_SIZE;
	}

	synchronized void setShutdownBehavior(int behavior) {
		shutdownBehavior = behavior;
	}

	/** (Re)starts the board application: pods from the config image, default heartbeats, the tick. */
	synchronized boolean startFirmware() {
		if (!firmwareGood)
			return false;
		pods = decodePods(config);
		phbi = 20;
		shbi = 20;
		uhbi = 63;
		tick = 0;
		final Thread t = new Thread("usborjni-" + serial + "-tick") {
			public void run() {
				while (tick(this))
					try {
						Thread.sleep(TICK_MS);
					} catch (InterruptedException ex) {
						return;
					}
			}
		};
		t.setDaemon(true);
		ticker = t;
		t.start();
		return true;
	}

	/** Servos off, no heartbeats. */
	synchronized void shutdownFirmware() {
		ticker = null;
	}

	void openQueues() {
		synchronized (outq) {
			outq.clear();
			queuedBytes = 0;
			queuesOpen = true;
		}
	}

	void closeQueues() {
		synchronized (outq) {
			queuesOpen = false;
			outq.notifyAll();
		}
		if (shutdownBehavior == 1)
			shutdownFirmware();
	}

	/** The board goes away: the tick stops, the handle becomes a ghost and the board is listed again. */
	void reset() {
		UsborSim.Device old;
		synchronized (this) {
			ticker = null;
			old = device;
			device = null;
			bootMs = System.currentTimeMillis();
		}
		closeQueues();
		if (old != null)
			UsborSim.detached(this, old);
	}

	private void enqueue(String msg) {
		synchronized (outq) {
			if (!queuesOpen)
				return;
			if (queuedBytes + msg.length() > QUEUE_CAPACITY) {
				dumpCount++;
				return;
			}
			outq.add(msg.getBytes(StandardCharsets.ISO_8859_1));
			queuedBytes += msg.length();
			highestBytes = Math.max(highestBytes, queuedBytes);
			outq.notifyAll();
			UsborSim.log(4, "board: " + msg);
		}
	}

	int readMsg(byte[] buf) {
		synchronized (outq) {
			byte[] msg = outq.poll();
			if (msg == null)
				return 0;
			queuedBytes -= msg.length;
			System.arraycopy(msg, 0, buf, 0, msg.length);
			return msg.length;
		}
	}

	boolean waitForMsg(UsborSim.Device dev, int millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (outq) {
			for (long left = millis; outq.isEmpty() && queuesOpen && device == dev && left > 0; left = end - System.currentTimeMillis())
				outq.wait(left);
			return !outq.isEmpty() && device == dev;
		}
	}

	int getQueuedBytes() {
		synchronized (outq) {
			return queuedBytes;
		}
	}

	int[] getQueueHealth(boolean incoming) {
		synchronized (outq) {
			if (incoming)
				return new int[] { QUEUE_CAPACITY, QUEUE_CAPACITY - queuedBytes, highestBytes, QUEUE_CAPACITY - highestBytes, dumpCount, 0, 0, 0, 0 };
			// Messages to the board are handled as they arrive, so that queue is always empty.
			return new int[] { QUEUE_CAPACITY, QUEUE_CAPACITY, 0, QUEUE_CAPACITY, 0, 0, 0, 0, badMsgCount };
		}
	}

	private int ubt() {
		return (int) ((System.currentTimeMillis() - bootMs) & DeviceDefs.MAX_USBOR_TIME);
	}

	/** One tick of the board application; false once it has been stopped. */
	private synchronized boolean tick(Thread me) {
		if (ticker != me)
			return false;
		tick++;
		int ubt = ubt();
		for (SimPod pod : pods) {
			if ((tick % MOVE_TICKS == 0 && pod.tick()) || tick % CHB_TICKS == 0)
				enqueue(pod.commandHeartbeat(ubt));
			if (phbi != HB_OFF && tick % phbi == 0)
				enqueue(pod.propertyHeartbeat(ubt));
			String shb = shbi != HB_OFF && tick % shbi == 0 ? pod.sensorHeartbeat(servoByPort, tick, ubt) : null;
			if (shb != null)
				enqueue(shb);
		}
		if (uhbi != HB_OFF && tick % uhbi == 0)
			enqueue(usborHeartbeat(ubt));
		return true;
	}

	private String usborHeartbeat(int ubt) {
		return "<msg><uHb><phbi>" + phbi + "</phbi><shbi>" + shbi + "</shbi><uhbi>" + uhbi + "</uhbi><ubt>" + ubt + "</ubt></uHb></msg>";
	}

	/** A message from the host: a wrapped task (§2.2 of the contract) or a raw download. */
	void receive(byte[] bytes, boolean message) {
		if (!queuesOpen)
			throw new IllegalStateException("Usbor queues are closed");
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		UsborSim.log(4, "host: " + text);
		if (!message && download(bytes, text))
			return;
		synchronized (this) {
			if (ticker == null)
				return;
			Matcher m = MSG.matcher(text);
			if (!m.matches()) {
				Matcher id = Pattern.compile("<msg id=\"(\\d+)\"").matcher(text);
				error(id.find() ? id.group(1) : "0", ParseError.XML_MALFORMED_MSG.getErrorCode(), 0, -1, null);
				return;
			}
			String msgId = m.group(1);
			String tag = m.group(2);
			Map<String, String> attrs = new HashMap<String, String>();
			for (Matcher a = ATTR.matcher(m.group(3)); a.find();)
				attrs.put(a.group(1), a.group(2));
			String body = m.group(4) == null ? "" : m.group(4);
			try {
				task(msgId, tag, attrs, body, m.start(4));
			} catch (SimPod.CmdError ex) {
				error(msgId, ex.code, m.start(4) + ex.offset, ex.offset, ex.token);
			}
		}
	}

	private void task(String msgId, String tag, Map<String, String> attrs, String body, int bodyPos) throws SimPod.CmdError {
		int ubt = ubt();
		if (tag.equals("idUb")) {
			enqueue(identify(msgId, ubt));
		} else if (tag.equals("phbi") || tag.equals("shbi") || tag.equals("uhbi")) {
			int value = number(body.trim(), 1, HB_OFF);
			if (tag.equals("phbi"))
				phbi = value;
			else if (tag.equals("shbi"))
				shbi = value;
			else
				uhbi = value;
		} else if (tag.equals("rfUb")) {
			for (SimPod pod : pods) {
				pod.refresh();
				enqueue(pod.commandHeartbeat(ubt));
			}
			enqueue(usborHeartbeat(ubt));
		} else {
			SimPod pod = pods[number(attrs.get("podId"), 1, pods.length) - 1];
			if (tag.equals("rfPd")) {
				pod.refresh();
				enqueue(pod.commandHeartbeat(ubt));
			} else if (tag.equals("scrCd") || tag.equals("immCd")) {
				pod.command(number(attrs.get("id"), 0, 255), body, tag.equals("immCd"));
				enqueue(pod.commandHeartbeat(ubt));
			} else if (tag.equals("stp")) {
				enqueue(pod.stop(ubt));
				enqueue(pod.commandHeartbeat(ubt));
			} else if (tag.equals("pse") || tag.equals("upse")) {
				pod.setPaused(tag.equals("pse"));
			} else {
				throw new SimPod.CmdError(ParseError.XML_UNKNOWN_ELEM, -1, tag);
			}
		}
		enqueue("<msg id=\"" + msgId + "\"><OK/></msg>");
	}

	private static int number(String text, int min, int max) throws SimPod.CmdError {
		try {
			int value = Integer.parseInt(text);
			if (value >= min && value <= max)
				return value;
			throw new SimPod.CmdError(ParseError.OUT_OF_RANGE_NUMBER, -1, text);
		} catch (NumberFormatException ex) {
			throw new SimPod.CmdError(ParseError.XML_PARAM_VAL_EXPECTED, -1, text);
		}
	}

	private void error(String msgId, int code, int msgPos, int scriptPos, String token) {
		badMsgCount++;
		enqueue("<msg id=\"" + msgId + "\"><err" + (scriptPos >= 0 ? " ersp=\"" + scriptPos + "\"" : "") + " ermp=\"" + Math.max(0, msgPos)
				+ "\" ern=\"" + code + "\"" + (token != null && token.indexOf('"') < 0 ? " ert=\"" + token + "\"" : "") + "/></msg>");
	}

	/** The identify message, built from the board's memory and its pods. */
	private String identify(String msgId, int ubt) {
		StringBuilder sb = new StringBuilder("<msg id=\"" + msgId + "\"><idUb><mver>" + firmVer + "</mver><cfnm>");
		for (int i = 8; i < 21 && config[i] != 0; i++)
			sb.append((char) config[i]);
		sb.append("</cfnm><cfid>").append(u16(config, 6)).append("</cfid><npod>").append(pods.length).append("</npod>");
		for (SimPod pod : pods) {
			sb.append("<pod podId=\"").append(pod.id).append("\"><nsrv>").append(pod.servos.length).append("</nsrv><ndig>")
					.append(pod.digouts.length).append("</ndig><nsns>").append(pod.sensors.length).append("</nsns>");
			for (int i = 0; i < pod.servos.length; i++) {
				SimPod.Servo s = pod.servos[i];
				sb.append("<srv id=\"").append(i + 1).append("\"><typ>").append(s.type).append("</typ><port>").append(s.port)
						.append("</port><cflg>").append(s.cflg).append("</cflg><rflg>").append(s.rflg).append("</rflg><pmin>")
						.append(DeviceDefs.PHYS_MINPOS).append("</pmin><pmax>").append(DeviceDefs.PHYS_MAXPOS).append("</pmax></srv>");
			}
			for (int i = 0; i < pod.digouts.length; i++)
				sb.append("<dig id=\"").append(i + 1).append("\"><typ>1</typ><port>").append(pod.digouts[i].port).append("</port><cflg>0</cflg></dig>");
			for (int i = 0; i < pod.sensors.length; i++) {
				SimPod.Part sns = pod.sensors[i];
				sb.append("<sns id=\"").append(i + 1).append("\"><typ>").append(sns.type).append("</typ><port>").append(sns.port).append("</port>");
				if (sns.type == DeviceDefs.PART_TYPE_QSENSOR)
					sb.append("<mlo>").append(sns.maxLow).append("</mlo><mhi>").append(sns.minHigh).append("</mhi>");
				sb.append("</sns>");
			}
			sb.append("</pod>");
		}
		sb.append("<clb>");
		for (int i = 0; i < calibration.length; i++)
			sb.append(i > 0 ? " " : "").append(calibration[i] & 0xFF);
		return sb.append("</clb><ubt>").append(ubt).append("</ubt></idUb></msg>").toString();
	}

	private static int u8(byte[] b, int at) {
		return b[at] & 0xFF;
	}

	private static int u16(byte[] b, int at) {
		return (u8(b, at) << 8) | u8(b, at + 1);
	}

	/** The pods of a config image laid out as CfgConfig.buildMicroConfig lays it out. */
	private SimPod[] decodePods(byte[] cfg) {
		int numPods = u8(cfg, 5);
		int at = 117 + 15 * numPods;
		Map<Integer, SimPod.Part> sensorRecs = new HashMap<Integer, SimPod.Part>();
		for (int i = 0; i < u8(cfg, 3); i++) {
			SimPod.Part sns = new SimPod.Part();
			sns.type = u8(cfg, at);
			sns.port = u8(cfg, at + 1);
			sns.maxLow = u8(cfg, at + 4);
			sns.minHigh = u8(cfg, at + 5);
			sensorRecs.put(sns.type << 8 | sns.port, sns);
			at += sns.type == DeviceDefs.PART_TYPE_QSENSOR ? DeviceDefs.SIZEOF_ROM_QSENSOR : DeviceDefs.SIZEOF_ROM_8SENSOR;
		}
		Map<Integer, Object> outputRecs = new HashMap<Integer, Object>();
		servoByPort = new SimPod.Servo[256];
		for (int i = 0; i < u8(cfg, 4); i++) {
			int type = u8(cfg, at), port = u8(cfg, at + 1);
			if (type == DeviceDefs.PART_TYPE_DIGOUT) {
				SimPod.Part dig = new SimPod.Part();
				dig.type = type;
				dig.port = port;
				outputRecs.put(port, dig);
				at += DeviceDefs.SIZEOF_ROM_DIGOUT;
				continue;
			}
			SimPod.Servo s = new SimPod.Servo();
			s.type = type;
			s.port = port;
			s.cflg = u8(cfg, at + 4);
			s.rflg = u8(cfg, at + 7);
			boolean ramp = type == DeviceDefs.PART_TYPE_RAMP_SERVO;
			for (int p = SimPod.MINPOS; p <= SimPod.DECEL; p++)
				s.rom[p] = p <= SimPod.P0POS || ramp ? (short) u16(cfg, at + 6 + 2 * p) : p == SimPod.MAXSPD ? DeviceDefs.DEFAULT_MAXSPD : DeviceDefs.DEFAULT_ACCDEC;
			outputRecs.put(port, s);
			servoByPort[port] = s;
			at += ramp ? DeviceDefs.SIZEOF_ROM_RSERVO : DeviceDefs.SIZEOF_ROM_JSERVO;
		}
		at += 2;
		SimPod[] result = new SimPod[numPods];
		for (int p = 0; p < numPods; p++) {
			int podRec = 117 + 15 * p;
			List<SimPod.Servo> servos = new ArrayList<SimPod.Servo>();
			List<SimPod.Part> digouts = new ArrayList<SimPod.Part>();
			List<SimPod.Part> sensors = new ArrayList<SimPod.Part>();
			for (int kind = 0; kind < 3; kind++) {
				int count = u8(cfg, podRec + DeviceDefs.OS_ROM_ROBOT_numServos + kind);
				for (int i = 0; i < count; i++, at += 2) {
					if (kind == 2)
						sensors.add(sensorRecs.get(u8(cfg, at) << 8 | u8(cfg, at + 1)));
					else if (kind == 1)
						digouts.add((SimPod.Part) outputRecs.get(u8(cfg, at + 1)));
					else
						servos.add((SimPod.Servo) outputRecs.get(u8(cfg, at + 1)));
				}
				if (count > 0)
					at += 2;
			}
			result[p] = new SimPod(p + 1, servos.toArray(new SimPod.Servo[0]), digouts.toArray(new SimPod.Part[0]),
					sensors.toArray(new SimPod.Part[0]));
		}
		return result;
	}

	/**
	 * A raw download (contract §2.5): calibration, config (loader + image) or serial. Each is checked
	 * and stored, then the board resets; a config whose loader or CRC is bad is refused and the old
	 * one kept. Returns false when the bytes are no download.
	 */
	private boolean download(byte[] bytes, String text) {
		int clb = text.indexOf("<clb>"), cfg = text.indexOf("<cfg>"), ssn = text.indexOf("<ssn>");
		synchronized (this) {
			if (clb >= 0 && text.startsWith("</clb></msg>", clb + 5 + calibration.length)) {
				System.arraycopy(bytes, clb + 5, calibration, 0, calibration.length);
			} else if (cfg >= 0 && text.endsWith("</cfg></msg>")) {
				int end = text.length() - "</cfg></msg>".length();
				int imageAt = end - DeviceDefs.CONFIGURATION_SIZE;
				byte[] image = java.util.Arrays.copyOfRange(bytes, imageAt, end);
				Matcher loader = BIN_HEADER.matcher(text.substring(cfg + 5, Math.max(cfg + 5, imageAt)));
				int size = u16(image, 1);
				if (loader.matches() && loader.group(1).equals("cfgloader") && loader.group(2).equals(firmVer) && image[0] == 110
						&& size <= image.length && new Crc32().runCrc(image, 0, size) == 0)
					config = image;
				else
					UsborSim.log(1, "config refused: bad loader or CRC");
			} else if (ssn >= 0 && text.startsWith("</ssn>", ssn + 16)) {
				serial = text.substring(ssn + 5, ssn + 16);
			} else {
				return false;
			}
		}
		reset();
		return true;
	}

	/** Flashes a firmware image; a bad one leaves the board in its loader, needing firmware. */
	void updateFirmware(byte[] image) {
		Matcher m = BIN_HEADER.matcher(new String(image, StandardCharsets.ISO_8859_1));
		boolean good = m.matches() && m.group(1).equals("firmware");
		synchronized (this) {
			firmwareGood = good;
			if (good)
				firmVer = m.group(2);
		}
		reset();
		if (!good)
			throw new IllegalStateException("Invalid firmware image");
	}
}
