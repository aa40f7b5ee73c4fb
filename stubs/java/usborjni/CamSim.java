/*
 * Stand-in for the camera driver behind the native usborJni library (see README, stubs/).
 * stubs/native/usborJni.c hands every com.altavio.camera.NativeCam native to the static method of
 * the same name here; an exception thrown here reaches Java as a NativeCamException.
 * Simulated cameras, 352x288 RGB24 (R,G,B, top down), with stable persistent ids; each frame is
 * drawn from its frame number on a dark background with a gentle gradient and a little noise:
 * camera 1 a bright disc moving on a Lissajous path, camera 2 a red disc and a dimmer green 2:1
 * ellipse. The USB bandwidth 1..8 sets the frame rate (3.75 frames/s per step). The number of
 * cameras comes from the system property usborjni.cams or the environment variable RBX_SIM_CAMS
 * (default 2).
 */
package usborjni;

import java.util.ArrayList;
import java.util.List;

import com.altavio.camera.CamProperty;

public class CamSim {
	static final int WIDTH = 352, HEIGHT = 288, HANDLE_BASE = 0x100;
	static final int DISCONNECTED = -19;

	private static final List<Camera> cams = new ArrayList<Camera>();

	static {
		String count = System.getProperty("usborjni.cams", System.getenv("RBX_SIM_CAMS"));
		int n = count == null ? 2 : Integer.parseInt(count.trim());
		for (int i = 0; i < n; i++)
			cams.add(new Camera(i));
	}

	static class Camera {
		final int slot;
		boolean attached;
		int bandwidth = 1;
		Thread producer;
		byte[] frame;
		int mod;
		long frameNo;

		Camera(int slot) {
			this.slot = slot;
		}

		/** The frame of a frame number: what this camera sees at that moment. */
		byte[] draw(long f) {
			byte[] img = new byte[WIDTH * HEIGHT * 3];
			for (int y = 0, i = 0; y < HEIGHT; y++)
				for (int x = 0; x < WIDTH; x++) {
					int noise = (int) (((x * 73856093L) ^ (y * 19349663L) ^ (f * 83492791L)) >>> 7 & 7) - 4;
					int bg = 20 + x * 16 / WIDTH + noise;
					int r = bg, g = bg, b = bg;
					if (slot % 2 == 0) {
						double cx = WIDTH / 2 + 120 * Math.sin(f * 0.05), cy = HEIGHT / 2 + 90 * Math.sin(f * 0.07 + 1);
						if (inEllipse(x - cx, y - cy, 14, 14, 0))
							r = g = b = 230 + noise;
					} else {
						if (inEllipse(x - 110, y - 144, 14, 14, 0))
							r = 220 + noise;
						if (inEllipse(x - 240, y - 144 - 40 * Math.sin(f * 0.05), 24, 12, f * 0.03))
							g = 160 + noise;
					}
					img[i++] = (byte) r;
					img[i++] = (byte) g;
					img[i++] = (byte) b;
				}
			return img;
		}

		private static boolean inEllipse(double dx, double dy, double a, double b, double angle) {
			double u = dx * Math.cos(angle) + dy * Math.sin(angle), v = -dx * Math.sin(angle) + dy * Math.cos(angle);
			return (u * u) / (a * a) + (v * v) / (b * b) <= 1;
		}

		synchronized void newFrame() {
			frame = draw(frameNo++);
			mod = mod == -1 ? 1 : mod + 1;
			notifyAll();
		}
	}

	private static synchronized Camera cam(int h) {
		int slot = h - HANDLE_BASE;
		if (slot < 0 || slot >= cams.size() || !cams.get(slot).attached)
			throw new IllegalStateException("Unknown camera handle: " + h);
		return cams.get(slot);
	}

	public static synchronized void refreshCamList() {
		for (Camera c : cams)
			c.attached = true;
	}

	public static synchronized int getHandle(int slot) {
		return slot < cams.size() && cams.get(slot).attached ? HANDLE_BASE + slot : 0;
	}

	public static int getHealthCode(int h) {
		try {
			cam(h);
			return 0;
		} catch (IllegalStateException ex) {
			return DISCONNECTED;
		}
	}

	public static boolean isGhost(int h) {
		return getHealthCode(h) != 0;
	}

	public static String getPersistentId(int h) {
		return String.format("SIMCAM-%04d", cam(h).slot + 1);
	}

	public static String getDescription(int h) {
		return "Simulated camera " + (cam(h).slot + 1);
	}

	public static String getDriverName(int h) {
		cam(h);
		return "usborjni";
	}

	public static String getDriverVer(int h) {
		cam(h);
		return "1.1.0";
	}

	public static CamProperty[] getProperties(int h) {
		cam(h);
		return new CamProperty[0];
	}

	public static int getUsbBandwidth(int h) {
		Camera c = cam(h);
		synchronized (c) {
			return c.bandwidth;
		}
	}

	public static void setUsbBandwidth(int h, int bandwidth) {
		Camera c = cam(h);
		synchronized (c) {
			c.bandwidth = bandwidth;
		}
	}

	/** Starts the camera's frame producer. */
	public static void enableCapture(int h) {
		final Camera c = cam(h);
		synchronized (c) {
			if (c.producer != null)
				return;
			c.producer = new Thread("usborjni-cam" + (c.slot + 1)) {
				public void run() {
					while (true) {
						int bandwidth;
						synchronized (c) {
							if (c.producer != this)
								return;
							bandwidth = c.bandwidth;
						}
						c.newFrame();
						try {
							Thread.sleep((long) (1000 / (3.75 * bandwidth)));
						} catch (InterruptedException ex) {
							return;
						}
					}
				}
			};
			c.producer.setDaemon(true);
			c.producer.start();
		}
	}

	public static void disableCapture(int h) {
		Camera c = cam(h);
		synchronized (c) {
			c.producer = null;
		}
	}

	public static int getImageWidth(int h) {
		cam(h);
		return WIDTH;
	}

	public static int getImageHeight(int h) {
		cam(h);
		return HEIGHT;
	}

	public static int getImageSize(int h) {
		cam(h);
		return WIDTH * HEIGHT * 3;
	}

	public static int getImageMod(int h) {
		Camera c = cam(h);
		synchronized (c) {
			return c.mod;
		}
	}

	/** Waits until a frame newer than mod is there; false after the timeout. */
	public static boolean waitForImage(int h, int mod, int timeoutMs) {
		Camera c = cam(h);
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (c) {
			try {
				for (long left = timeoutMs; c.mod == mod && left > 0; left = end - System.currentTimeMillis())
					c.wait(left);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
			return c.mod != mod;
		}
	}

	/** Copies the latest frame and returns its mod. */
	public static int getImage(int h, byte[] buf) {
		Camera c = cam(h);
		synchronized (c) {
			if (c.frame == null)
				c.newFrame();
			if (buf.length < c.frame.length)
				throw new IllegalArgumentException("Image buffer too small: " + buf.length);
			System.arraycopy(c.frame, 0, buf, 0, c.frame.length);
			return c.mod;
		}
	}
}
