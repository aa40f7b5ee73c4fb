package com.altavio.internal;

/**
 * A class for writing string and character representations of objects to {@link System#out}.
 *
 */
public class SysOut
{
	/**
	 * Flushes this output.
	 */
	public static void flush()
	{
	    // Needed when output must appear before a later step, since System.out need not flush
	    // after print.
	    System.out.flush();
	}



	/**
	 * Prints a string.
	 */
	public static void print(String val)
	{
	    // A null string prints "null".
	    System.out.print(val);
	}



	/**
	 * Prints an object.
	 */
	public static void print(Object val)
	{
	    // Goes through String.valueOf, so null prints "null" instead of throwing.
	    System.out.print(val);
	}



	/**
	 * Prints a long.
	 */
	public static void print(long val)
	{
	    System.out.print(val);
	}



	/**
	 * Prints an int.
	 */
	public static void print(int val)
	{
	    System.out.print(val);
	}



	/**
	 * Prints a float.
	 */
	public static void print(float val)
	{
	    System.out.print(val);
	}



	/**
	 * Prints a double.
	 */
	public static void print(double val)
	{
	    System.out.print(val);
	}



	/**
	 * Prints an array of chars.
	 */
	public static void print(char[] val)
	{
	    // Prints the characters, not the array's identity; a null array throws
	    // NullPointerException.
	    System.out.print(val);
	}



	/**
	 * Prints a char.
	 */
	public static void print(char val)
	{
	    System.out.print(val);
	}



	/**
	 * Prints a boolean.
	 */
	public static void print(boolean val)
	{
	    System.out.print(val);
	}



	/**
	 * Prints a stack trace.
	 */
	public static void printStackTrace(Throwable t)
	{
	    // Writes to System.out, not to System.err where Throwable.printStackTrace() writes by
	    // default.
	    t.printStackTrace(System.out);
	}



	/**
	 * Prints a string.
	 */
	public static void println(String val)
	{
	    System.out.println(val);
	}



	/**
	 * Prints an object.
	 */
	public static void println(Object val)
	{
	    System.out.println(val);
	}



	/**
	 * Prints a long.
	 */
	public static void println(long val)
	{
	    System.out.println(val);
	}



	/**
	 * Prints an int.
	 */
	public static void println(int val)
	{
	    System.out.println(val);
	}



	/**
	 * Prints a float.
	 */
	public static void println(float val)
	{
	    System.out.println(val);
	}



	/**
	 * Prints a double.
	 */
	public static void println(double val)
	{
	    System.out.println(val);
	}



	/**
	 * Prints an array of chars.
	 */
	public static void println(char[] val)
	{
	    // As with print(char[]), a null array throws NullPointerException.
	    System.out.println(val);
	}



	/**
	 * Prints a char.
	 */
	public static void println(char val)
	{
	    System.out.println(val);
	}



	/**
	 * Prints a boolean.
	 */
	public static void println(boolean val)
	{
	    System.out.println(val);
	}



	/**
	 * Prints an empty line.
	 */
	public static void println()
	{
	    System.out.println();
	}
}
