package com.altavio.nexus;

import static org.junit.Assert.fail;

import com.altavio.internal.ui.UiUtils;
import com.altavio.usbor.NxsUsbor;
import com.altavio.usbor.UsborManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Starts the Nexus in the test's JVM as NexusApp does, with the usborJni stand-in and its
 * simulated board, and talks to it as a client over a loopback socket.
 */
public class NexusFixture {

	public static final int TIMEOUT_MS = 15000;

	public static int port;
	public static File userDir;

	/** Starts the Nexus on a free port with the given extra options; returns its frame. */
	public static NexusFrame start(File dir, String... options) throws Exception {
		try (ServerSocket probe = new ServerSocket(0)) {
			port = probe.getLocalPort();
		}
		userDir = dir;
		List<String> args = new ArrayList<String>(List.of("-port", String.valueOf(port), "-rbxUserDir", dir.getPath()));
		args.addAll(List.of(options));
		NexusApp.startApp(args.toArray(new String[0]));
		await("the Nexus window", () -> UiUtils.getMainWindow() instanceof NexusFrame && UiUtils.getMainWindow().isShowing());
		awaitUsbor(null);
		return (NexusFrame) UiUtils.getMainWindow();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void await(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Waits for a working, identified board other than the given one (after its reset). */
	public static NxsUsbor awaitUsbor(NxsUsbor old) throws Exception {
		NxsUsbor[] found = new NxsUsbor[1];
		await("a working usbor", () -> {
			for (NxsUsbor u : UsborManager.get().getUsborList())
				if (u != old && u.isValid() && (!u.isFirmwareGood() || u.getPodCount() > 0))
					found[0] = u;
			return found[0] != null;
		});
		return found[0];
	}

	public static <T> T edt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	public static void click(AbstractButton button) throws Exception {
		edt(() -> {
			button.doClick();
			return null;
		});
	}

	/** All label, button and text-field texts shown in a container. */
	public static String texts(Container c) throws Exception {
		return edt(() -> {
			StringBuilder sb = new StringBuilder();
			collect(c, sb);
			return sb.toString();
		});
	}

	private static void collect(Container c, StringBuilder sb) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof JLabel)
				sb.append(((JLabel) comp).getText()).append('\n');
			else if (comp instanceof JTextComponent)
				sb.append(((JTextComponent) comp).getText()).append('\n');
			if (comp instanceof Container)
				collect((Container) comp, sb);
		}
	}

	/** The first component of the type in c, c included. */
	public static <T> T find(Container c, Class<T> type) {
		if (type.isInstance(c))
			return type.cast(c);
		for (Component comp : c.getComponents())
			if (comp instanceof Container) {
				T found = find((Container) comp, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** What a window shows. */
	public static BufferedImage paint(Frame f) throws Exception {
		return edt(() -> {
			BufferedImage img = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
			f.printAll(img.getGraphics());
			return img;
		});
	}

	/** Pixels of a well-fitting cognit's colour: full green, little red. */
	public static int greenPixels(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++)
				n += (img.getRGB(x, y) & 0xFF00) == 0xFF00 && (img.getRGB(x, y) >> 16 & 0xFF) < 128 ? 1 : 0;
		return n;
	}

	/** Waits for a showing frame that the test picks, and returns it. */
	public static Frame window(String what, java.util.function.Predicate<Frame> which) throws Exception {
		Frame[] found = new Frame[1];
		await(what, () -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && which.test(f))
					found[0] = f;
			return found[0] != null;
		});
		return found[0];
	}

	/** The first button inside c with the given text. */
	public static AbstractButton button(Container c, String text) {
		for (Component comp : c.getComponents()) {
			if (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))
				return (AbstractButton) comp;
			AbstractButton inner = comp instanceof Container ? button((Container) comp, text) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	/** The item at the end of a menu path, for example "Configuration", "New", "Pod". */
	public static AbstractButton menuItem(MenuElement menu, String... path) {
		for (String text : path)
			for (MenuElement e : menu instanceof JMenu ? ((JMenu) menu).getPopupMenu().getSubElements() : menu.getSubElements())
				if (e instanceof AbstractButton && text.equals(((AbstractButton) e).getText())) {
					menu = e;
					break;
				}
		return (AbstractButton) menu;
	}

	/** A client connection to the Nexus port. */
	public static class Client implements AutoCloseable {
		private final Socket socket;
		private final OutputStream out;
		private final StringBuffer received = new StringBuffer();
		private int seen;

		Client() throws IOException {
			socket = new Socket("localhost", port);
			out = socket.getOutputStream();
			final InputStream in = socket.getInputStream();
			Thread reader = new Thread(() -> {
				byte[] buf = new byte[65536];
				try {
					for (int n; (n = in.read(buf)) > 0;)
						received.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
				} catch (IOException ex) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		/** Opens a rep: "nexus" or "usbor usborName=\"...\"". Returns the openAck. */
		Client open(String what) throws Exception {
			send("<msg id=\"1\"><open><" + what.replaceFirst("^(\\w+)", "$1 myName=\"junit\"") + "/></open></msg>");
			await("<openAck>.*?</openAck>");
			await("<msg id=\"1\"><OK/></msg>");
			return this;
		}

		void send(String msg) throws IOException {
			out.write(msg.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}

		/** Waits for a match anywhere in what was received so far, in any order. */
		void awaitAnywhere(String regex) throws Exception {
			Pattern p = Pattern.compile(regex, Pattern.DOTALL);
			NexusFixture.await(regex, () -> p.matcher(received).find());
		}

		/** Waits for the next text past the last match that matches regex; returns the match. */
		String await(String regex) throws Exception {
			Pattern p = Pattern.compile(regex, Pattern.DOTALL);
			String[] match = new String[1];
			NexusFixture.await(regex, () -> {
				Matcher m = p.matcher(received);
				if (!m.find(seen))
					return false;
				seen = m.end();
				match[0] = m.group();
				return true;
			});
			return match[0];
		}

		public void close() throws IOException {
			socket.close();
		}
	}
}
