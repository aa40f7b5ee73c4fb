/*
 * Checks Log, which takes its file, level and console switch from system properties when it is
 * constructed. newLog sets those properties and only then builds the Log. The @After method clears
 * them so one test's settings do not reach the next. Messages at or below the set level reach the
 * file and higher ones are dropped.
 */
package com.altavio.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearProperties() {
		System.clearProperty(RbxSysProps.LOG_FILE);
		System.clearProperty(RbxSysProps.LOG_LEVEL);
		System.clearProperty(RbxSysProps.LOG_TO_SYSOUT);
	}

	/**
	 * A Log made as the programs make theirs, after their options set the properties.
	 */
	private Log newLog(File file, int level) {
		System.setProperty(RbxSysProps.LOG_FILE, file.getPath());
		System.setProperty(RbxSysProps.LOG_LEVEL, String.valueOf(level));
		System.setProperty(RbxSysProps.LOG_TO_SYSOUT, "false");
		return new Log();
	}

	@Test
	public void logFileGetsMessagesUpToTheLevel() throws Exception {
		File file = new File(tmp.getRoot(), "Nexus.log");
		// At level 2 the level-2 message, the level-0 error and the exception's stack trace are
		// kept, while the level-3 message and the trace line are dropped.
		Log log = newLog(file, 2);
		log.logCmdLine(2, "Usbor Nexus", new String[] { "-logLevel", "2" });
		log.log(2, this, "run", "kept");
		log.log(3, "dropped at 3");
		log.trace(this, "run", "dropped trace");
		log.log(0, "error kept");
		log.log(new Exception("stack kept"));

		assertEquals(2, log.getLogLevel());
		// getLogFile is expected to give the absolute form of the path set in the property.
		assertEquals(file.getAbsolutePath(), log.getLogFile());
		String text = Files.readString(file.toPath());
		assertTrue(text, text.startsWith("Log Started: "));
		assertTrue(text, text.contains("Usbor Nexus command line: -logLevel 2\n"));
		// A message logged with an object and a method name is written as the object's class name,
		// then the method followed by (), then the text.
		assertTrue(text, text.contains("com.altavio.internal.LogTest: run() : kept\n"));
		assertTrue(text, text.contains("error kept\n"));
		assertTrue(text, text.contains("java.lang.Exception: stack kept"));
		assertFalse(text, text.contains("dropped"));
	}

	@Test
	public void traceLogsAtTheDebugLevel() throws Exception {
		File file = new File(tmp.getRoot(), "trace.log");
		// At level 4 both the trace line and the debug line are written, so trace logs at the
		// debug level; the level-5 message is not written.
		Log log = newLog(file, 4);
		log.trace(this, "startup", "begin");
		log.debug(this, "run", "debugged");
		log.log(5, "dropped at 5");

		String text = Files.readString(file.toPath());
		assertTrue(text, text.contains("com.altavio.internal.LogTest: startup() : begin\n"));
		assertTrue(text, text.contains("com.altavio.internal.LogTest: run() : debugged\n"));
		assertFalse(text, text.contains("dropped"));
	}
}
