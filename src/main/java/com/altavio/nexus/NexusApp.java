/*
 * Starts the Nexus as a desktop application. parseArguments turns command-line options into system
 * properties or into the two static default file paths, and startApp then logs the arguments,
 * prepares Swing and queues createAndShowGUI on the event dispatch thread. createAndShowGUI builds
 * and centres the main frame and fills in firmware and config paths. It then starts the native
 * library, the socket server and the Nexus in a fixed order. Bad arguments, a help request and a
 * socket-open failure all end the process with exit status 1.
 */
package com.altavio.nexus;

import com.altavio.internal.Log;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.ui.UiUtils;
import com.altavio.usbor.NativeUsbor;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *  Implements the stand-alone application entry point for the
 *  Usbor Nexus.
 */
public class NexusApp
{
	//**  Constants & Variables  *******************************//

	private static String defaultConfigFile		= null;
	/**
	 * Null means -firmware was not given, which lets createAndShowGUI derive a default from the
	 * jar directory.
	 */
	private static String defaultFirmwareFile	= null;

	//**  Utilities  *******************************************//

	/**
	 *  Construct the GUI and show it.  Initialize the Nexus.
	 */
	private static void createAndShowGUI()
	{
		// Only forces creation of the singleton; nothing is started until startup and
		// startSocketServer below.
		Nexus.initialize();

		NexusFrame	frame = new NexusFrame();
		UiUtils.setMainWindow(frame);

		// May be null, in which case no directory property is set and no firmware default is
		// derived.
		String		rbxUsborJarDir = RbxUtil.getResourceDir(NexusApp.class, "/com/altavio/nexus/NexusApp.class");
		if (rbxUsborJarDir != null)
		{
			System.setProperty("com.altavio.dir.rbxUsbor.jar", rbxUsborJarDir);
		}

		if ((defaultFirmwareFile == null) && (rbxUsborJarDir != null))
		{
			// For example, a jar directory of /opt/nx/lib gives
			// /opt/nx/lib/../devBin/firmware-1.0.0.rbxUsborBin.
			defaultFirmwareFile = rbxUsborJarDir
					+ "/../devBin"
					+ "/firmware-" + "1.0.0" + ".rbxUsborBin";
		}

		if (defaultFirmwareFile != null)
		{
			frame.pnlMaint.setFirmwareFile(defaultFirmwareFile);
		}

		if (defaultConfigFile != null)
		{
			frame.pnlMaint.setConfigFile(defaultConfigFile);
		}

		// Resize Frame and center window in screen

		frame.pack();
		Dimension	screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension	frameSize = frame.getSize();
		// The clamped size is used only to compute the location, so the window is never placed at
		// negative coordinates; a 900x1000 frame on a 1280x800 screen is placed at (190, 0).
		if (frameSize.height > screenSize.height)
		{
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width)
		{
			frameSize.width = screenSize.width;
		}
		frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

		// Get server socket set up and operational... begin accepting client connections

		int	port = Nexus.get().getDefaultPort();
		frame.displayPort(port);

		frame.setVisible(true);

		NativeUsbor.initLib();
		try
		{
			// The server is created first so a port failure skips startup entirely, and
			// startSocketServer then starts this same server instead of creating a second one,
			// because socketServer is no longer null.
			Nexus.get().createSocketServer(port);
			Nexus.get().startup();
			Nexus.get().startSocketServer();
			frame.startup();
		}
		catch (RbxIOException ex)
		{
			// Only RbxIOException is handled here, and handleSocketError does not return.
			handleSocketError(frame, port, ex);
		}
	}

	/**
	 * Parses args[argNdx] as a decimal int within the inclusive range [min, max]. The range
	 * exception is not caught by the NumberFormatException handler, so its message reaches the
	 * caller unchanged; for example, "-phb 3" fails with "Value out of range: 3".
	 */
	private static int demandParamInt(String[] args, int argNdx, int min, int max)
			throws IllegalArgumentException
	{
		if (argNdx >= args.length)
		{
			throw new IllegalArgumentException("Missing parameter value. Expecting numeric.");
		}

		try
		{
			int		val = Integer.parseInt(args[argNdx]);
			if ((val < min) || (val > max))
			{
				throw new IllegalArgumentException(
					"Value out of range: " + val + "\n"
					+ "Min: " + min + " Max: " + max);
			}
			return val;
		}
		catch (NumberFormatException ex)
		{
			throw new IllegalArgumentException(
				"Invalid numeric value: " + args[argNdx]);
		}
	}

	/**
	 * Takes the next argument as it stands, so a value that begins with '-' is accepted as the
	 * value rather than as a new option.
	 */
	private static String demandParamStr(String[] args, int argNdx)
		throws IllegalArgumentException
	{
		if (argNdx >= args.length)
		{
			throw new IllegalArgumentException("Missing parameter value. Expecting string.");
		}
		return args[argNdx];
	}

	private static void displayUsage()
    {
        System.out.println("Usbor Nexus Options:");
        System.out.println("   -rbxUserDir <path>      to specify the default path for Open/Save operations");
        System.out.println("                           (default is <userhome>/altavio)");
        System.out.println("   -logFile <path>         to specify a log file");
        System.out.println("   -logLevel <value>       to specify a log level");
        System.out.println("                           0 (fewer messages) through 4 (debug/trace)");
        System.out.println("   -logToSysOut <value>    to allow/prevent logging to System.out");
        System.out.println("                           true - log to SysOut; false - don't log to SysOut");
        System.out.println("   -port <value>           TCP/IP port on which to listen");
        System.out.println("   -usborJni <path>        absolute path to Usbor JNI library");
        System.out.println("   -phb <value>            default Property heartbeat interval (5-63 or 255 to disable)");
        System.out.println("   -shb <value>            default Sensor heartbeat interval (5-63 or 255 to disable)");
        System.out.println("   -usborCfg <path>        to specify a default usbor config file");
        System.out.println("   -firmware <path>        to specify a firmware binary file");
        System.out.println("   -? -h -help             display this help message");
        System.out.println();
        System.out.println(" If a <path> contains spaces, enclose it with quotes.");
        System.out.println("  e.g. -rbxUserDir \"C:\\data files\\shared\"");
        System.out.println();
        // The process exits even when help was asked for, so parsing never continues after usage
        // is shown.
        System.exit(1);
    }

    /**
     * Extract the option name from the command line parameter.
     * Takes in a string like "-option" or "/option" and returns "option".
     * Throws an exception if the string doesn't start with a '-' or '/'.
     */

	private static String extractOption(String param) throws IllegalArgumentException
    {
		// Rejects null and a lone symbol such as "-" that has no option name.
		if (param == null || param.length() < 2)
		{
			throw new IllegalArgumentException("Invalid option: " + param);
    	}
		char	sym = param.charAt(0);	// Symbol
		if (sym != '-' && sym != '/')
		{
			throw new IllegalArgumentException("Invalid option: " + param);
		}
		// "/port" and "-port" both give "port"; "--port" gives "-port", which matches no option
		// and is reported as unknown.
		return param.substring(1);
    }

	/**
	 *  Handle an error opening the server socket.
	 *  Notify the user and terminate.
	 */
	private static void handleSocketError(Frame frame, int port, RbxIOException ex)
	{
    	StringBuffer	sb = new StringBuffer();
    	sb.append("Error opening TCP/IP port ").append(port).append(':')
			.append("\n  \"").append(ex.getMessage()).append('\"')
			.append("\nThe Nexus may already be running,\n")
			.append("or another application may be using the desired port.");
		JOptionPane.showMessageDialog(frame, sb.toString(), "Usbor Nexus Startup Error", JOptionPane.ERROR_MESSAGE);
		// The dialog is modal, so the exit happens only after the user dismisses it.
		System.exit(1);
	}

	/**
	 * Given the command line parameters, set system properties or defaults
	 * for all the options that were specified.
	 */
	private static void parseArguments(String[] args)
	{
		// The post-increments step past each option and, for options that take a value, past that
		// value as well.
		int argNdx = 0;
		try
		{
	        while (argNdx < args.length)
	        {
				String	opt = extractOption(args[argNdx++]);

				if (opt.equalsIgnoreCase("rbxUserDir"))
                {
                    String	rbxUserDir = demandParamStr(args, argNdx++);
					System.setProperty("com.altavio.dir.user", rbxUserDir);
                }
                else if (opt.equalsIgnoreCase("logFile"))
                {
                	String	logFile = demandParamStr(args, argNdx++);
                	System.setProperty("com.altavio.log.file", logFile);
                }
				else if (opt.equalsIgnoreCase("logLevel"))
				{
					// Any int is accepted; the level range shown in the usage text is not checked
					// here.
					int		level = demandParamInt(args, argNdx++, Integer.MIN_VALUE, Integer.MAX_VALUE);
					System.setProperty("com.altavio.log.level", String.valueOf(level));
				}
                else if (opt.equalsIgnoreCase("logToSysOut"))
                {
                	String	tf = demandParamStr(args, argNdx++);
					System.setProperty("com.altavio.log.toSysOut", tf);
                }
                else if (opt.equalsIgnoreCase("port"))
                {
                    // Only the port number range of 0 to 65535 is checked.
                    int		port = demandParamInt(args, argNdx++, 0, 65535);
                    System.setProperty("com.altavio.nexus.port", String.valueOf(port));
                }
				else if (opt.equalsIgnoreCase("usborJni"))
				{
					String	usborJniPath = demandParamStr(args, argNdx++);
                    System.setProperty("com.altavio.usbor.jniLib", usborJniPath);
				}
                else if (opt.equalsIgnoreCase("phb"))
                {
                    // Any value from 5 to 255 inclusive passes this check.
                    int phb = demandParamInt(args, argNdx++, 5, 255);
                    System.setProperty("com.altavio.usbor.defaultPhbInterval", String.valueOf(phb));
                }
                else if (opt.equalsIgnoreCase("shb"))
                {
                    int shb = demandParamInt(args, argNdx++, 5, 255);
                    System.setProperty("com.altavio.usbor.defaultShbInterval", String.valueOf(shb));
                }
                else if (opt.equalsIgnoreCase("usborCfg"))
                {
                    // Stored in a static field rather than a property; createAndShowGUI hands it
                    // to the maintenance panel.
                    defaultConfigFile = demandParamStr(args, argNdx++);
                }
				else if (opt.equalsIgnoreCase("firmware"))
				{
                    defaultFirmwareFile = demandParamStr(args, argNdx++);
				}
                else if (opt.equalsIgnoreCase("warmShutdown"))
                {
                	// Accepted here although displayUsage does not list it.
                	String	tf = demandParamStr(args, argNdx++);
					System.setProperty("com.altavio.usbor.warmShutdown", tf);
                }
                else if (opt.toLowerCase().startsWith("psn"))
				{
					// ignored...
				}
				else if (opt.equals("?") || opt.equalsIgnoreCase("h") || opt.equalsIgnoreCase("help"))
				{
					displayUsage();
				}
                else
                {
                    throw new IllegalArgumentException("Unknown option: " + opt);
                }
	        }
		}
		catch (Exception ex)
		{
			// Any parsing failure, including an unknown option, prints its message and then shows
			// usage, which exits.
			System.out.println("\nCommand Line Error: " + ex.getMessage() + "\n\n");
			displayUsage();
		}
	}

	//**  Public Methods  **************************************//

	/**
	 * Starts a Java application by initializing system properties from
	 * command line arguments, and then creating and showing the main
	 * GUI window.
	 */
	public static void startApp(String[] args)
	{
		// Parse command line.
		parseArguments(args);

		// Log command line arguments
		Log.get().logCmdLine(2, "Usbor Nexus", args);

		// Start up Swing
		UiUtils.initLookAndFeel();
		UiUtils.workarounds();

		// Builds the GUI on the event dispatch thread; startApp returns without waiting for it.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				createAndShowGUI();
			}
		});
	}
}
