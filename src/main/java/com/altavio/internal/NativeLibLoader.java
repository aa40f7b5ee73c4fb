package com.altavio.internal;

import com.altavio.internal.ui.UiUtils;

/**
 * Utility class to maintain consistency regarding native library loading.
 */
public class NativeLibLoader
{
	public static final String USBORLIB_CMDLINE_OPT = "usborJni";

	/**
	 * Cached Class passed to findLibrary, loaded by name on first use.
	 */
	static Class nativeLibLoaderClass;

	/**
	 * Returns the Class object for the given class name.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException nfe)
		{
			// Change checked exception (ClassNotFoundException) to unchecked exception (NoClassDefFoundError).
			throw new NoClassDefFoundError(nfe.getMessage());
		}
	}


	/**
	 * Null until the first call. After that, calls return it without loading again.
	 */
	static private String loadedUsborLibPath = null;

	private static final String usborLibNameWinPC = "rbxUsborJni.dll";
	private static final String	usborLibNameMacOSX = "rbxUsborJni.jniLib";
	private static final String	usborLibNameLinux = "rbxUsborJni.so";

	protected NativeLibLoader() {}

	/**
	 * Loads the Usbor native library once and returns its path. The path is taken
	 * from the system property <code>com.altavio.usbor.jniLib</code> if set; otherwise
	 * the library name for this platform is looked up. On failure an error is shown
	 * and the program exits.
	 */
	public static synchronized String initUsborLib()
	{
		// Synchronized, so concurrent callers load the library at most once.
		if (loadedUsborLibPath != null)
			return loadedUsborLibPath;

		String specificLibPath = System.getProperty("com.altavio.usbor.jniLib", null);
		try
		{
			if (specificLibPath == null)
			{
				String libName;
				if ( Platform.isWindows() )
					libName = usborLibNameWinPC;
				else if ( Platform.isMac() )
					libName = usborLibNameMacOSX;
				else if ( Platform.isLinux() )
					libName = usborLibNameLinux;
				else
				{
					// An unsupported system gets the same error report and exit as a missing
					// library.
					throw new UnsupportedOperationException("Operating system not supported: " +
							System.getProperty("os.name"));
				}

				specificLibPath = RbxUtil.findLibrary( libName,
														( (nativeLibLoaderClass != null) ?
																nativeLibLoaderClass : (nativeLibLoaderClass = loadClass("com.altavio.internal.NativeLibLoader")) ),
														"/com/altavio/internal/NativeLibLoader.class" );
				
				if (specificLibPath == null)
				{
					// Set before throwing so the error report names the library sought.
					specificLibPath = libName;
					throw new UnsatisfiedLinkError("Unable to find native library: " + libName);
				}
			}

			// System.load needs an absolute path, so a value from the property must be absolute.
			System.load(specificLibPath);
			Log.get().log(2, "Native library loaded: " + specificLibPath);
		}
		catch (Throwable th)
		{
			// Asked to exit, so a failed load never reaches the caching below.
			NativeLibLoader.showNativeLibError(specificLibPath, th.getMessage(), USBORLIB_CMDLINE_OPT, true);
		}

		loadedUsborLibPath = specificLibPath;
		return loadedUsborLibPath;
	}

	public static void showNativeLibError(String libPath,
	                                      String msg,
	                                      String cmdLineOption,
	                                      boolean doExit)
	{
		// Null arguments leave their section out. The report goes to the console, the log at level
		// 0 and a message box, then exits with status 1 if doExit.
		StringBuffer sb = new StringBuffer("Error loading native library.");
		if (libPath != null)
			sb.append("\n  ").append(libPath);

		if (msg != null)
			sb.append("\n\n").append('"').append(msg).append('"');

		if (cmdLineOption != null)
		{
			sb.append("\n\n")
			  .append("If you have moved libarary files, you can specify the\n")
			  .append("absolute path to the library on the command-line using\n")
			  .append("the option: -").append(cmdLineOption);
		}
		if (doExit)
			sb.append("\n\n").append("This program will now exit.");
		sb.append('\n');

		String errMsg = sb.toString();
		SysOut.println();
		SysOut.println(errMsg);
		Log.get().log(0, errMsg);

		UiUtils.messageBox("Altavio Native Library Error", errMsg, true);

		if (doExit)
			System.exit(1);
	}
}
