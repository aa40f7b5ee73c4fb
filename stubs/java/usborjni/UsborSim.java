/*
 * Stand-in for the Usbor USB driver behind the native usborJni library (see README, stubs/).
 * stubs/native/usborJni.c hands every com.altavio.usbor.NativeUsbor native to the static method
 * of the same name here; an exception thrown here reaches Java as a NativeUsborException.
 * It keeps the driver's device list: one handle per attach of a simulated board (SimBoard),
 * handles that only grow, refcounts, and ghost handles left behind by a reset.
 * The number of boards comes from the system property usborjni.boards or the environment
 * variable RBX_SIM_USBORS (default 1).
 */
package usborjni;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsborSim {
	/** How long a reset board stays away before it is listed again under a new handle. */
	static final int REATTACH_MS = 300;

	private static final List<SimBoard> boards = new ArrayList<SimBoard>();
	private static final Map<Integer, Device> devices = new HashMap<Integer, Device>();
	private static final List<Device> snapshot = new ArrayList<Device>();
	private static int lastHandle = 0;
	private static volatile PrintWriter nativeLog;
	private static volatile int nativeLogLevel;

	/** One attach of a board: what a driver handle stands for. */
	static class Device {
		final int handle;
		final SimBoard board;
		boolean ghost;
		int refs;

		Device(int handle, SimBoard board) {
			this.handle = handle;
			this.board = board;
		}
	}

	static {
		String count = System.getProperty("usborjni.boards", System.getenv("RBX_SIM_USBORS"));
		int n = count == null ? 1 : Integer.parseInt(count.trim());
		for (int i = 1; i <= n; i++) {
			SimBoard board = new SimBoard(String.format("SIM%08d", i));
			boards.add(board);
			attach(board);
		}
	}

	/** Lists the board under a new handle, as the driver does when a device enumerates. */
	static void attach(SimBoard board) {
		Device dev;
		synchronized (UsborSim.class) {
			dev = new Device(++lastHandle, board);
			devices.put(dev.handle, dev);
		}
		board.attached(dev);
		log(2, "attached " + board.getSerial() + " as handle " + dev.handle);
	}

	/** The board went away (reset or unplug): its handle is a ghost now, and it comes back later. */
	static void detached(final SimBoard board, Device dev) {
		synchronized (UsborSim.class) {
			dev.ghost = true;
			freeIfDone(dev);
			log(2, "handle " + dev.handle + " of " + board.getSerial() + " is gone");
		}
		Thread t = new Thread("usborjni-reattach") {
			public void run() {
				try {
					Thread.sleep(REATTACH_MS);
				} catch (InterruptedException ex) {
					return;
				}
				attach(board);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private static void freeIfDone(Device dev) {
		if (dev.ghost && dev.refs <= 0)
			devices.remove(dev.handle);
	}

	private static synchronized Device device(int h) {
		Device dev = devices.get(h);
		if (dev == null)
			throw new IllegalStateException("Unknown usbor handle: " + h);
		return dev;
	}

	/** The device of a handle whose board is still there. */
	private static Device present(int h) {
		Device dev = device(h);
		synchronized (UsborSim.class) {
			if (dev.ghost)
				throw new IllegalStateException("Usbor device has been removed (handle " + h + ")");
		}
		return dev;
	}

	static void log(int level, String text) {
		PrintWriter out = nativeLog;
		if (out != null && level <= nativeLogLevel)
			out.println(System.currentTimeMillis() + " usborJni: " + text);
	}

	public static synchronized void setNativeLogFile(String logFile, int logLevel) {
		try {
			if (nativeLog != null)
				nativeLog.close();
			nativeLog = new PrintWriter(new FileWriter(logFile, true), true);
			nativeLogLevel = logLevel;
		} catch (IOException ex) {
			nativeLog = null;
		}
	}

	public static synchronized void refreshUsborList() {
		snapshot.clear();
		for (SimBoard board : boards) {
			Device dev = board.getDevice();
			if (dev != null && !dev.ghost)
				snapshot.add(dev);
		}
	}

	/** The handle of the index-th device of the last refresh, or 0 past the end. */
	public static synchronized int getUsborHandle(int index) {
		return index < snapshot.size() ? snapshot.get(index).handle : 0;
	}

	public static synchronized void ref(int h) {
		present(h).refs++;
	}

	public static synchronized void unref(int h) {
		Device dev = device(h);
		dev.refs--;
		freeIfDone(dev);
	}

	public static boolean isGhost(int h) {
		Device dev = device(h);
		synchronized (UsborSim.class) {
			return dev.ghost;
		}
	}

	public static void invalidate(int h) {
		present(h).board.reset();
	}

	public static boolean resetDevice(int h) {
		present(h).board.reset();
		return true;
	}

	public static String getSerialNumber(int h) {
		return device(h).board.getSerial();
	}

	public static String getOwnerName(int h) {
		device(h);
		return "";
	}

	public static int readUsborStatus(int h, byte[] status) {
		return present(h).board.readStatus(status);
	}

	public static void setShutdownBehavior(int h, int behavior) {
		present(h).board.setShutdownBehavior(behavior);
	}

	public static boolean restartFirmware(int h) {
		return present(h).board.startFirmware();
	}

	public static void shutdownFirmware(int h) {
		present(h).board.shutdownFirmware();
	}

	public static void openQueues(int h) {
		present(h).board.openQueues();
	}

	public static void closeQueues(int h) {
		Device dev = device(h);
		if (dev.board.getDevice() == dev)
			dev.board.closeQueues();
	}

	public static int readMsgBytes(int h, byte[] buf) {
		return present(h).board.readMsg(buf);
	}

	/** An interrupt ends the wait with false and stays set, for the caller to see. */
	public static boolean waitForMsgAvail(int h, int millis) {
		Device dev = device(h);
		try {
			return dev.board.waitForMsg(dev, millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	public static int getMsgAvail(int h) {
		return present(h).board.getQueuedBytes();
	}

	public static void sendMessage(int h, String msg) {
		present(h).board.receive(msg.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), true);
	}

	public static void sendBytes(int h, byte[] msg) {
		present(h).board.receive(msg, false);
	}

	public static void updateFirmware(int h, byte[] image) {
		present(h).board.updateFirmware(image);
	}

	/** The NativeQueueHealth fields of the incoming (boxer) or outgoing (writer) queue. */
	public static int[] getQueueHealth(int h, boolean incoming) {
		return present(h).board.getQueueHealth(incoming);
	}
}
