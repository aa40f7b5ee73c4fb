/*
 * Checks that File > Exit in the Nexus window sends a signOff to a client holding an open usbor
 * rep, reaches System.exit and leaves the board invalid. The NoExit manager turns that exit into a
 * SecurityException, so this JVM keeps running.
 */
package com.altavio.nexus;

import static org.junit.Assert.assertTrue;

import com.altavio.nexus.NexusFixture.Client;
import com.altavio.usbor.NxsUsbor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NexusExitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Keeps the JVM of the test alive when File > Exit ends the program. */
	@SuppressWarnings("removal")
	private static class NoExit extends SecurityManager {
		/**
		 * Volatile because it is set on whichever thread calls System.exit and polled from the
		 * test thread.
		 */
		volatile boolean exitCalled;

		@Override
		public void checkPermission(java.security.Permission perm) {
		}

		@Override
		public void checkExit(int status) {
			exitCalled = true;
			throw new SecurityException("exit");
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void fileExitSignsClientsOffAndStopsTheBoard() throws Exception {
		NexusFrame frame = NexusFixture.start(tmp.getRoot());
		NxsUsbor usbor = NexusFixture.awaitUsbor(null);
		NoExit noExit = new NoExit();
		try (Client client = new Client()) {
			client.open("usbor usborName=\"" + usbor.getName() + "\"");
			// Installed only after the client is connected and its rep opened, and cleared in the
			// finally block, so only the exit path meets it.
			System.setSecurityManager(noExit);
			javax.swing.SwingUtilities.invokeLater(() -> frame.miFileExit.doClick());
			client.await("<signOff [^>]*/>");
			NexusFixture.await("the exit", () -> noExit.exitCalled);
		} finally {
			System.setSecurityManager(null);
		}
		assertTrue(!usbor.isValid());
	}
}
