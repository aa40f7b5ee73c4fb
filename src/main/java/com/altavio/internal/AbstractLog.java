package com.altavio.internal;

/**
 * Base of the Log: the level and destinations, read from the system properties that the
 * applications' command-line parsers set, and the convenience forms of log() that callers use.
 * <p>
 * Levels: -1 is always logged, 0 errors, up to 4 debug/trace.
 */
public abstract class AbstractLog
{
	/**
	 * Level used when com.altavio.log.level is not set.
	 */
	public static final int DEFAULT_LOG_LEVEL = 1;

	/**
	 * The level at which trace() and debug() log.
	 */
	public static final int TRACE_LEVEL = 4;

	/**
	 * Messages with a level above this one are dropped.
	 */
	protected int logLevel = DEFAULT_LOG_LEVEL;

	protected boolean toSysOut = true;

	protected boolean toFile = false;

	/**
	 * Does not call initLog(): the subclass's fields are not yet initialised here, so the
	 * subclass calls it from its own constructor.
	 */
	protected AbstractLog()
	{
	}

	/**
	 * Reads the level, the System.out switch and the log file from the system properties.
	 * RbxUtil is not used here, because its static initializer asks for the Log.
	 */
	protected void initLog()
	{
		logLevel = CommonUtil.getSystemPropertyInt(RbxSysProps.LOG_LEVEL, DEFAULT_LOG_LEVEL);
		toSysOut = CommonUtil.getSystemPropertyBool(RbxSysProps.LOG_TO_SYSOUT, true);

		String logFile = System.getProperty(RbxSysProps.LOG_FILE);
		if (logFile != null  &&  logFile.length() > 0)
			setLogFile(logFile);
	}

	public abstract boolean setLogFile(String path);

	public abstract void log(int level, String clazz, String method, String msg);

	public abstract void log(int level, Throwable th);

	public int getLogLevel()
	{
		return logLevel;
	}

	public void log(int level, String msg)
	{
		log(level, null, null, msg);
	}

	/**
	 * The class name of obj takes the place of the class in the message.
	 */
	public void log(int level, Object obj, String method, String msg)
	{
		log(level, className(obj), method, msg);
	}

	public void log(Throwable th)
	{
		log(0, th);
	}

	public void trace(Object obj, String method, String msg)
	{
		log(TRACE_LEVEL, className(obj), method, msg);
	}

	public void trace(Object obj, String msg)
	{
		log(TRACE_LEVEL, className(obj), null, msg);
	}

	public void debug(Object obj, String method, String msg)
	{
		log(TRACE_LEVEL, className(obj), method, msg);
	}

	/**
	 * Logs the application's name and its command-line arguments.
	 */
	public void logCmdLine(int level, String appName, String[] args)
	{
		StringBuffer sb = new StringBuffer(appName).append(" command line:");
		for (int ii = 0; ii < args.length; ii++)
			sb.append(' ').append(args[ii]);
		log(level, sb.toString());
	}

	private static String className(Object obj)
	{
		return obj.getClass().getName();
	}
}
