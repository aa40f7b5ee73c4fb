/*
 * Starts the Nexway GUI. main turns command-line options into com.altavio system properties, logs
 * the command line and sets up the look and feel. It then builds the main frame on the Swing event
 * thread. Options are parsed first, so a bad option or a help request prints the usage and exits
 * with status 1 before any logging or UI setup. The frame is centered and shown before the last
 * session file is loaded into it.
 */
package com.altavio.nexway.gui;

import com.altavio.internal.Log;
import com.altavio.internal.RbxUtil;
import com.altavio.internal.ui.UiUtils;

import java.awt.Point;

import javax.swing.SwingUtilities;

public class NexwayApp {

   static final boolean DEBUG = false;

   /**
    * Version text that NexwayFrame_AboutBox shows.
    */
   static final String NEXWAY_APP_VER_STR = "1.1.0";

   private NexwayApp() { }

   /**
    * Runs on the event thread, scheduled by invokeLater in main.
    */
   private static void createAndShowGUI() {

      NexwayFrame frame = new NexwayFrame();
      UiUtils.setMainWindow(frame);

      //Validate frames that have preset sizes
      frame.validate();

      Point p = UiUtils.centerOnScreen(frame.getSize());
      frame.setLocation(p);

      // The last session comes from a fixed file name in the user file area; the frame is made
      // visible first, so it is on screen while the session loads.
      String lastSessPath = RbxUtil.getAltavioUserFilePath("last.rbxNexwaySession");
      frame.setVisible(true);

      frame.loadSession(lastSessPath);

      frame.forceSaveAs();
   }

   /**@return the value from the String at args[argNdx],
    *  but only if it is parseable as a number and is between min and max
    *  (inclusive).
    * @throws IllegalArgumentException
    */
   private static int demandParamInt(String[] args, int argNdx, int min, int max)
         throws IllegalArgumentException {
      // Checked before indexing, so an option given last without its value reports a missing value
      // instead of an array index error.
      if (argNdx >= args.length) {
         throw new IllegalArgumentException("Missing parameter value. Expecting numeric.");
      }

      try {
         int val = Integer.parseInt(args[argNdx]);
         // This exception is thrown inside the try but is not a NumberFormatException, so it
         // passes the catch unchanged; for example, -port 70000 gives "Value out of range: 70000"
         // with Min 0 and Max 65535.
         if ((val < min) || (val > max)) {
            throw new IllegalArgumentException("Value out of range: " + val + "\n"
                  + "Min: " + min + " Max: " + max);
         }
         return val;
      }
      catch (NumberFormatException ex) {
         // Non-numeric text is thrown again with the offending argument in the message.
         throw new IllegalArgumentException("Invalid numeric value: " + args[argNdx]);
      }
   }

   private static String demandParamStr(String[] args, int argNdx) throws IllegalArgumentException {
      if (argNdx >= args.length) {
         throw new IllegalArgumentException("Missing parameter value. Expecting string.");
      }
      return args[argNdx];
   }

   private static void displayUsage() {
      System.out.println("Usbor Nexway Options:");
      System.out.println("   -rbxUserDir <path>      to specify the default path for Open/Save operations");
      System.out.println("                           (default is <userhome>/altavio)");
      System.out.println("   -logFile <path>         to specify a log file");
      System.out.println("   -logLevel <value>       to specify a log level");
      System.out.println("                           0 (fewer messages) through 4 (debug/trace)");
      System.out.println("   -logToSysOut <value>    to allow/prevent logging to System.out");
      System.out.println("                           true - log to SysOut; false - don't log to SysOut");
      System.out.println("   -port <value>           TCP/IP port to use for Nexus connections");
      System.out.println("   -? -h -help             display this help message");
      System.out.println();
      System.out.println(" If a <path> contains spaces, enclose it with quotes.");
      System.out.println("  e.g. -rbxUserDir \"C:\\data files\\shared\"");
      System.out.println();
      // Exits with status 1 for help requests and for errors alike, so the program never continues
      // after printing the usage.
      System.exit(1);
   }

   /**@return the portion of the param string after the option prefix
    *  (a hyphen or slash).
    * @throws IllegalArgumentException if it could not be extracted
    */
   private static String extractOption(String param) throws IllegalArgumentException {
      // A lone "-" or "/" is rejected, because no option name would remain.
      if ((param == null) || (param.length() < 2)) {
         throw new IllegalArgumentException("Invalid option: " + param);
      }
      char sym = param.charAt(0);
      if ((sym != '-') && (sym != '/')) {
         throw new IllegalArgumentException("Invalid option: " + param);
      }
      return param.substring(1);
   }

   /**@param args Command line arguments
    */
   public static void main(String[] args) {
      parseArguments(args);

      Log.get().logCmdLine(2, "Usbor Nexway GUI", args);

      UiUtils.initLookAndFeel();
      UiUtils.workarounds();

      //Schedule a job for the event-dispatching thread:
      //creating and showing this application's GUI.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            createAndShowGUI();
         }
      });
   }

   private static void parseArguments(String[] args) {
      // argNdx advances once for the option and once more for each value read; for example,
      // {"-port", "8080"} reads "port" at 0 and the value at 1, then stops at 2.
      int argNdx = 0;
      try {
         while (argNdx < args.length) {
            String opt = extractOption(args[argNdx++]);
            // Names match without regard to case, except "?"; names starting with "psn" are
            // skipped without consuming a value.
            if (opt.equalsIgnoreCase("rbxUserDir")) {
               String rbxUserDir = demandParamStr(args, argNdx++);
               System.setProperty("com.altavio.dir.user", rbxUserDir);
            }
            else if (opt.equalsIgnoreCase("logFile")) {
               String logFile = demandParamStr(args, argNdx++);
               System.setProperty("com.altavio.log.file", logFile);
            }
            else if (opt.equalsIgnoreCase("logLevel")) {
               // The bounds span every int, so only non-numeric text is rejected.
               int level = demandParamInt(args, argNdx++, Integer.MIN_VALUE, Integer.MAX_VALUE);
               System.setProperty("com.altavio.log.level", String.valueOf(level));
            }
            else if (opt.equalsIgnoreCase("logToSysOut")) {
               String tf = demandParamStr(args, argNdx++);
               // Stored exactly as typed; no true/false check is made here.
               System.setProperty("com.altavio.log.toSysOut", tf);
            }
            else if (opt.equalsIgnoreCase("port")) {
               int port = demandParamInt(args, argNdx++, 0, 65535);
               System.setProperty("com.altavio.nexus.port", String.valueOf(port));
            }
            else if (opt.toLowerCase().startsWith("psn")) {
               //ignore options that start with "psn"
            }
            else if (opt.equals("?") || opt.equalsIgnoreCase("h") || opt.equalsIgnoreCase("help")) {
               displayUsage();
            }
            else throw new IllegalArgumentException("Unknown option: " + opt);
         }
      }
      catch (Exception ex) {
         // Any exception from parsing, including an unknown option, prints its message before the
         // usage and exit.
         System.out.println("\nCommand Line Error: " + ex.getMessage() + "\n\n");
         displayUsage();
      }
   }
}
