/*
 * Singleton logger that drops messages above logLevel and writes the rest to SysOut, to a file, or
 * to both, as the inherited toSysOut and toFile flags select; setLogFile changes the file.
 */
package com.altavio.internal;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

	/**
	 * Uses Singleton Pattern
	 */
public class Log
	extends AbstractLog
{
	private final static Log instance = new Log();

	public static Log get()
	{
		return instance;
	}

	private volatile File logFile = null;
	private volatile PrintWriter logWriter = null;

	public Log()
	{
		super();
		initLog();
	}

	public String getLogFile()
	{
		return logFile == null ? "" : logFile.getAbsolutePath();
	}

	/**
	 * Formats as "clazz: method() : msg" with null parts left out, e.g. "Lexer: read() : EOF", and
	 * flushes the file after each line.
	 */
	@Override
	public void log(int level, String clazz, String method, String msg)
	{
		if ( logLevel < level )
			return;
		
		StringBuffer sb = new StringBuffer();
		if (clazz != null)
			sb.append(clazz).append(": ");
		if (method != null)
			sb.append(method).append("() : ");
		if (msg != null)
			sb.append(msg);

		String s = sb.toString();
		if (toSysOut)
			SysOut.println( s );
		if (toFile)
		{
			logWriter.println(s);
			logWriter.flush();
		}
	}

	/**
	 * Throwables are printed whatever the level.
	 */
	@Override
	public void log(int level, Throwable th)
	{
		if (toSysOut)
			SysOut.printStackTrace( th );
		if (toFile)
		{
			th.printStackTrace(logWriter);
			logWriter.flush();
		}
	}

	/**
	 * Closes the old writer first, and a null or empty path only turns file output off. FileWriter
	 * truncates an existing file, and any failure leaves file output off and returns false.
	 */
	public boolean setLogFile(String path)
	{
		try
		{
			PrintWriter oldWriter = logWriter;

			logWriter = null;
			logFile = null;
			if (oldWriter != null)
				oldWriter.close();

			if (path == null  ||  path.length() == 0)
			{
				toFile = false;
			}
			else
			{
				logFile = new File( path );
				logWriter = new PrintWriter( new FileWriter(logFile) );
				toFile = true;
			}

			log( -1, "Log Started: " + new Date().toString() );
			return true;
		}
		catch (Exception ex)
		{
			toFile = false;
			return false;
		}
	}

}
