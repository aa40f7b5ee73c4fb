package com.altavio.internal;

import com.altavio.internal.ui.UiUtils;

/**
 * Collection of handy utilities for doing common operations.
 */
public class CommonUtil {

    //-------- call constants ----------------------------------------------------------------------------------------
    
    /** The system file separator character. */
    public static final String fileSeparator = System.getProperty("file.separator", "/");

    
    //-------- public static methods ---------------------------------------------------------------------------------
    
    /**
     * Given a character digit, return its numeric value, or -1 if it is not a decimal digit.
     */
    public static int digit(char c) {
        // Characters below '0' give a negative difference and those above '9' give more than 9, so
        // one range test rejects both. For example, 'a' - '0' is 49, which gives -1.
        int ret = c - '0' ;
        if ( ret < 0 || ret > 9 ) {
            ret = -1;
        }
        return ret;
    }

    
    //-------- all static methods ------------------------------------------------------------------------------------
    
    /**
     * Dumps the passed message and exception details to the log,
     * then displays the message box containing that information.
     * Exits the program abnormally as soon as the message box is dismissed.
     * 
     * @param srcClass the java class reporting the fatal error
     * @param msg a message describing the context of the fatal error
     * @param ex the exception being reported, may be <code>null</code>
     */
    public static void fatalProgramError(Class srcClass, String msg, Exception ex) {
        // The initial capacity only avoids early regrowth. Longer messages still fit because the
        // buffer grows.
        StringBuffer sb = new StringBuffer(1024);
        sb.append("A fatal error occurred in the following class").append(":\n ")
            .append(srcClass.getName()).append("\n\n")
          .append("Message").append(":\n ")
            .append(msg);
        // The exception is optional. Without it the report has only the class and message
        // sections.
        if (ex != null) {
            sb.append("\n\n").append("Exception Info").append(":\n ")
                .append(ex.getMessage());
        }
        sb.append("\n\n").append("If you feel this is a bug in the Altavio software,")
                .append("\n")
            .append("please report it to").append(": ")
                .append("bugs@vendor.example")
                .append("\n\n")
            .append("This program will now exit.\n");
        String s = sb.toString();
        // The text goes to the log and the console before the message box. This way the details
        // are recorded before the program waits on the user.
        Log.get().log(0, s);
        SysOut.println(s);
        UiUtils.messageBox("Altavio Program Error", s, true);
        // Status 1 marks an abnormal end. This method never returns to its caller.
        System.exit(1);
    }
    
    
    /**
     * Given a system-specific library file name, attempts to find the file's
     * full pathname by checking various standard locations.
     * If the file cannot be found in any expected location,
     * then null is returned.
     * 
     * @param fileName the name of the library file, including any platform-dependent
     *      qualifiers like lib prefix or .dll suffix
     * @param srcClass the class whose locations should be searched
     * @param fullResourceName the full resource name of the class, using '/' to separate
     *      path elements; an extension must be included
     * @return the full pathname of the library, or null if the full pathname cannot be determined
     */
    public static final String findLibrary(String fileName, Class srcClass, String fullResourceName) {
        
        Log.get().log( 2,
            "Finding library file: " + fileName + "..."
        );
        
        // The search order is the class's own resource directory, then the classpath directories,
        // then the library path directories. The first directory that holds the file wins.
        String absPath = null;
        
        // First check the same directory as the specified class.
        String resDir = RbxUtil.getResourceDir(srcClass, fullResourceName);
        // If no resource directory is found, the search goes straight on to the classpath.
        if (resDir != null) {
            Log.get().log( 2,
                " checking dir: " + resDir
            );
            absPath = RbxUtil.getAbsolutePathIfExists(resDir, fileName);
        }
        // If not found, check all locations listed in the classpath.
        if (absPath == null) {
            // Jar entries on the classpath come back as their parent directories. This lets a
            // library that sits beside a jar be found.
            String[] classPaths = getClassPathDirs();
            for (int ii = 0; ii < classPaths.length; ++ii) {
                String element = classPaths[ii];
                Log.get().log( 2, " checking dir: " + element);
                absPath = RbxUtil.getAbsolutePathIfExists(element, fileName);
                if (absPath != null) {
                    // Later classpath entries are not checked once a match is found.
                    break; // from loop
                }
            }
        }
        // If not found, check all locations listed in the library path.
        if (absPath == null) {
            // Library path entries are used as listed, minus any trailing separator.
            String[] libPaths = getLibraryPathDirs();
            for (int ii = 0; ii < libPaths.length; ++ii) {
                String element = libPaths[ii];
                Log.get().log( 2, " checking dir: " + element);
                absPath = RbxUtil.getAbsolutePathIfExists(element, fileName);
                if (absPath != null) {
                    break; // from loop
                }
            }
        }
        if (absPath == null) {
            Log.get().log( 2, " Library file not found.");
        }
        else {
            Log.get().log( 2,
                " Found library file: " + absPath
            );
        }
        // This is null only when none of the three kinds of location holds the file.
        return absPath;
    }
    

    
    /**
     * Converts the given ASCII-encoded bytes to a string.
     * The input bytes are interpreted as describing an ASCII string,
     * and this string is returned as a java string.
     * 
     * @param bytes a non-null, but possibly empty array of bytes
     * @return the decoded string, not null
     */
    public static String fromAscii(byte[] bytes) {
        int strLen = bytes.length;
        // An empty array returns at once without allocating a char array.
        if (strLen == 0) {
            return "";
        }
        char[] chars = new char[strLen];
        // Bytes are signed, so a plain cast would sign-extend. Masking with 0x7f clears the high
        // bit instead. For example, byte 0xC8 (-56) becomes char 0x48.
        for (int ii = 0; ii < strLen; ii++) {
            // masking ensures the code is ASCII
            chars[ii] = (char) (bytes[ii] & 0x7f);
        }
        return new String(chars);
    }
    
    
    /**
     * Returns the list of filesystem paths holding classes.
     * This means that all directories on the classpath,
     * plus any parent dirs of classpath jar files,
     * will be returned in the order they were listed in, without duplicates.
     * <p>
     * This implementation assumes the underlying java file support is correct.
     * 
     * @return the non-null, but possibly empty list of filesystem paths
     *      derived from the java classpath
     */
    public static String[] getClassPathDirs() {
        Log.get().log( 3,
            "Digesting classpath..."
        );
        String cp = System.getProperty("java.class.path");
        String pathSep = System.getProperty("path.separator");
        String fileSep = System.getProperty("file.separator");
        Log.get().log( 3,
            " java.class.path = " + cp
        );
        Log.get().log( 3,
            " path.separator = " + pathSep
        );
        Log.get().log( 3,
            " file.separator = " + fileSep
        );
        
        // Each missing property gives an empty array rather than null. The return contract
        // promises non-null.
        if (cp == null) {
            Log.get().log( 3,
                " classpath is null, aborting..."
            );
            return new String[0];
        }
        if (pathSep == null) {
            Log.get().log( 3,
                " path separator is null, aborting..."
            );
            return new String[0];
        }
        if (fileSep == null) {
            Log.get().log( 3,
                " file separator is null, aborting... "
            );
            return new String[0];
        }

        /*
            A classpath is simply a list of directory paths
            and/or jar filenames.
            A jar file path must have the .jar suffix.
          
            For each element:
             - If it ends with .jar then cut it off at the last filesep
             - else strip any trailing filesep.
        */
        
        RbxList_cp paths = new RbxList_cp();
        int startNdx = 0;
        // A trailing path separator ends the loop without producing an extra empty element. For
        // example, "a:" yields only "a".
        while (startNdx < cp.length()) { // every iteration processes exactly one list element
            // The step past the separator below is one character. This matches single-character
            // separators such as ':' or ';'.
            int pathSepNdx = cp.indexOf(pathSep, startNdx);
            if (pathSepNdx == -1) {
                // With no further separator, the last element runs to the end of the string.
                pathSepNdx = cp.length();
            }
            String sub = cp.substring(startNdx, pathSepNdx);
            startNdx = pathSepNdx + 1;
            Log.get().log( 3,
                "  digesting element: " + sub
            );
            String newPath = null;
            // The suffix test is case-sensitive. Only entries ending in lowercase ".jar" are cut
            // back to their directory.
            if (sub.endsWith(".jar")) {
                // For example, "lib/altavio.jar" with a '/' separator gives "lib".
                int fileSepNdx = sub.lastIndexOf(fileSep);
                // Classpaths written with '/' on a platform whose separator differs still get
                // their directory part.
                if (fileSepNdx == -1) { // fall back to a forward slash separator
                    fileSepNdx = sub.lastIndexOf("/");
                }
                // A bare jar name has no directory part and maps to the current directory, ".".
                if (fileSepNdx == -1) { // handle improper yet allowed classpath like "foo.jar"
                    newPath = new String(".");
                }
                else {
                    newPath = sub.substring(0, fileSepNdx);
                }
            }
            else {
                // remove any trailing filesep
                int endNdx = sub.length();
                // Only one trailing separator is removed. For example, "dir//" becomes "dir/".
                if (sub.length() > 0 && sub.substring(sub.length()-1).equals(fileSep)) {
                    endNdx -= fileSep.length();
                }
                // Also allow and strip a trailing forward slash
                // when it is not the platform file separator.
                else if (sub.endsWith("/")) {
                    endNdx--;
                }
                newPath = sub.substring(0, endNdx);
            }
            Log.get().log( 3,
                "  digested path: " + newPath
            );
            // ensure no duplicates
            if (!paths.contains(newPath)) {
                paths.add(newPath);
            }
        } // end of while for one classpath element
        
        String[] ret = new String[paths.size()];
        paths.copyInto(ret);
        return ret;
    }
    
    
    /**
     * Returns the list of filesystem paths holding native libraries.
     * This method is nearly identical to getClassPathDirs(),
     * but does not convert jar filenames to paths.
     * <p>
     * This implementation assumes the underlying java file support is correct.
     * 
     * @return the non-null, but possibly empty list of filesystem paths
     *      listed in the java library path
     * @see #getClassPathDirs
     */
    public static String[] getLibraryPathDirs() {
        Log.get().log( 3,
            "Digesting library path..."
        );
        String lp = System.getProperty("java.library.path");
        String pathSep = System.getProperty("path.separator");
        String fileSep = System.getProperty("file.separator");
        Log.get().log( 3,
            " java.library.path = " + lp
        );
        Log.get().log( 3,
            " path.separator = " + pathSep
        );
        Log.get().log( 3,
            " file.separator = " + fileSep
        );
        
        if (lp == null) {
            Log.get().log( 3,
                " library path is null, aborting..."
            );
            return new String[0];
        }
        if (pathSep == null) {
            Log.get().log( 3,
                " path separator is null, aborting..."
            );
            return new String[0];
        }
        if (fileSep == null) {
            Log.get().log( 3,
                " file separator is null, aborting... "
            );
            return new String[0];
        }

        RbxList_cp paths = new RbxList_cp();
        int startNdx = 0;
        // Elements are split exactly as in getClassPathDirs.
        while (startNdx < lp.length()) { // every iteration processes exactly one list element
            int pathSepNdx = lp.indexOf(pathSep, startNdx);
            if (pathSepNdx == -1) {
                pathSepNdx = lp.length();
            }
            String sub = lp.substring(startNdx, pathSepNdx);
            startNdx = pathSepNdx + 1;
            Log.get().log( 3,
                "  digesting element: " + sub
            );
            
            /*
               Simply strip trailing file separator if it exists
            */
            int endNdx = sub.length();
            // Unlike the classpath case, there is no '/' fallback, and entries ending in ".jar"
            // are not cut back. Only one trailing separator character is removed.
            if (sub.length() > 0 && sub.substring(sub.length()-1).equals(fileSep)) {
                endNdx--;
            }
            String newPath = sub.substring(0, endNdx);

            Log.get().log( 3,
                "  digested path: " + newPath
            );
            // ensure no duplicates
            if (!paths.contains(newPath)) {
                paths.add(newPath);
            }
        } // end of while for one library path element
        
        String[] ret = new String[paths.size()];
        paths.copyInto(ret);
        return ret;
    }
    
    
    /**
     * Returns the boolean value of the java system property with the specified key.
     * If the property value is null, the specified default is returned.
     * Otherwise, the property value is converted to a boolean using the Java rules
     *  for calling {@link java.lang.Boolean#valueOf(java.lang.String) }.
     * @param key the non-null property key
     * @param defaultValue the boolean value to return if the property value is null
     * @return the value of the property
     */
    public static boolean getSystemPropertyBool(String key, boolean defaultValue) {
        // An absent property yields the default through its own string form. Any present value
        // other than "true" (in any case) gives false, not the default, so "yes" or "1" read as
        // false.
        String sVal = System.getProperty(key, String.valueOf(defaultValue));
        return Boolean.valueOf(sVal).booleanValue();
    }
    
    
    /**
     * Returns the int value of the java system property with the specified key.
     * If the property value is not properly formatted as an int,
     * or if it is null, the specified default is returned.
     * Otherwise, the property value is converted to an int using the rules
     *  for calling {@link #parseInt(java.lang.String) }.
     * @param key the non-null property key
     * @param defaultValue the int value to return if the property value is null
     * @return the value of the property
     */
    public static int getSystemPropertyInt(String key, int defaultValue) {
        // An absent property yields the default through its own string form. Values that parseInt
        // rejects also give the default, including "0x10", " 5" and numbers beyond the int range.
        String sVal = System.getProperty(key, String.valueOf(defaultValue));
        try {
            return parseInt(sVal);
        }
        catch (NumberFormatException ex) {
            return defaultValue;
        }
    }
    
    
    /**
     * Compares two listings of objects to see which have been removed/added.
     * Returns an array of two <code>RbxList_cp</code> objects:
     * <ul>
     * <li>Element 0 is the list of removed objects from <code>oldList</code>.
     * <li>Element 1 is the list of added objects from the <code>newList</code>.
     * </ul>
     * The input lists are not modified.
     * The references listed in the two output lists are the same references found
     * in the input lists.
     * All objects are compared by reference, not by value.
     * 
     * @param oldList a non-null array of listed objects
     * @param newList a non-null array of listed objects
     * @return the non-null, two-element array of listed objects difference
     */
    public static RbxList_cp[] listDiff(Object[] oldList, Object[] newList) {
        // Every element of one array is compared against every element of the other, so the cost
        // grows with the product of the two lengths.
        RbxList_cp removed = new RbxList_cp();
        RbxList_cp added = new RbxList_cp();
        
        // How many items in new list aren't in old list?
        int cnt = newList.length;
        for (int ii = 0; ii < cnt; ++ii) {
            Object newObj = newList[ii];
            // stop as soon as pointer matches
            int oldCnt = oldList.length;
            int jj;
            for (jj = 0; jj < oldCnt; ++jj) {
                // Comparison is by reference. An equal but distinct object counts as both removed
                // and added.
                if (oldList[jj] == newObj) {
                    break; // from loop
                }
            }
            // Reaching jj == oldCnt means the inner loop ran to the end without a match. A new
            // object listed twice and absent from oldList is added twice.
            if (jj == oldCnt) {
                // new item is not in old list
                added.add(newObj);
            }
        }
        
        // How many items in old list aren't in new list?
        cnt = oldList.length;
        for (int ii = 0; ii < cnt; ++ii) {
            Object oldObj = oldList[ii];
            // stop as soon as pointer matches
            int newCnt = newList.length;
            int jj;
            for (jj = 0; jj < newCnt; ++jj) {
                if (newList[jj] == oldObj) {
                    break; // from loop
                }
            }
            if (jj == newCnt) {
                // old item is not in new list
                removed.add(oldObj);
            }
        }
        
        // Callers rely on the slot order: index 0 holds removed objects and index 1 holds added
        // objects.
        RbxList_cp[] retLists = new RbxList_cp[2];
        retLists[0] = removed;
        retLists[1] = added;
        return retLists;
    }
    
    
    /**
     * Parses the <code>Float</code> represented by the given character subsequence.
     * The input string is identical to that allowed by {@link Float#parseFloat }.
     * 
     * @param chars the non-null array of characters
     * @param offset the starting offset in the input array of the first character
     *      of the desired floating point string, assumed to be in range
     * @param length the number of characters in the subsequence
     * @return the floating point value
     * @exception NumberFormatException if the input subsequence is not parsable
     *      into a float
     */
    public static float parseFloat(char[] chars, int offset, int length)
        throws NumberFormatException
    {
        // Unlike parseInt, this accepts what Float.parseFloat accepts, such as surrounding
        // whitespace, "1e3", "NaN" and "Infinity".
        return Float.parseFloat(new String(chars, offset, length));
    }
    
    
    /**
     * Parses the <code>Float</code> represented by the given string.
     * The input string is identical to that allowed by {@link Float#parseFloat }.
     * 
     * @param s the non-null, possibly empty string of characters describing a float
     * @return the value corresponding to the input string
     * @exception NumberFormatException if the input string is not parsable
     *      into a float
     */
    public static float parseFloat(String s) throws NumberFormatException {
        return Float.parseFloat(s);
    }
    
    
    /**
     * Parses the <code>int</code> represented by the given character subsequence.
     * Converts decimal integers to int, with an optional leading sign.
     * Values out of the int range raise a <code>NumberFormatException</code>.
     * 
     * @param chars the non-null array of characters
     * @param offset the starting offset in the input array of the first character
     *      of the desired integer, assumed to be in range
     * @param length the number of characters in the subsequence
     * @return the integer value
     * @exception NumberFormatException if the input subsequence is not parsable
     *      into an integer
     */
    public static int parseInt(char[] chars, int offset, int length) throws NumberFormatException {
        int result = 0;
        boolean negative = false;
        int i = offset;
        int limit;
        int multmin;
        int digit;
        // max is an exclusive end index, not a count.
        int max = offset + length;

        // For the String overload the offset is 0, so an empty string is rejected here rather than
        // parsed as 0.
        if (max > 0) {
            if (chars[i] == '-') {
                negative = true;
                // Digits are accumulated as a negative number because the int range reaches one
                // further below zero than above it. Only a negative total can hold
                // Integer.MIN_VALUE.
                limit = Integer.MIN_VALUE;
                i++;
            } 
            else {
                if (chars[i] == '+') {
                    i++;
                    if (i >= max) {
                        throw new NumberFormatException();
                    }
                }
                limit = -Integer.MAX_VALUE;
            }
            // A value below multmin would overflow when multiplied by 10. For positive input,
            // multmin is -2147483647 / 10 = -214748364.
            multmin = limit / 10;
            if (i < max) {
                // The first digit is taken outside the loop because one digit cannot overflow. Any
                // character other than '0' to '9', including a space, is rejected.
                digit = digit(chars[i++]);
                if (digit < 0) {
                    throw new NumberFormatException();
                }
                result = -digit;
            }
            while (i < max) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = digit(chars[i++]);
                // This rejects a non-digit, or a total whose multiplication by 10 would pass the
                // limit.
                if (digit < 0 || result < multmin) {
                    throw new NumberFormatException();
                }
                result *= 10;
                // This rejects a total that would pass the limit once the digit is subtracted. For
                // "2147483648", the total -2147483640 is less than -2147483647 + 8, so it throws.
                // For "-2147483648" the limit is MIN_VALUE and the value is accepted.
                if (result < limit + digit) {
                    throw new NumberFormatException();
                }
                result -= digit;
            }
        } 
        else {
            throw new NumberFormatException();
        }
        if (negative) {
            if (i > offset + 1) {
                return result;
            } else { /* Only got "-" */
                throw new NumberFormatException();
            }
        } 
        else {
            // For positive input the total never goes below -Integer.MAX_VALUE, so this negation
            // cannot overflow.
            return -result;
        }
    }


    /**
     * Parses the <code>int</code> represented by the given string.
     * Only decimal digits with an optional leading sign are accepted;
     *  hex digits '0xff' or '#AA' are not accepted.
     * 
     * @param s the non-null, possibly empty string of characters describing an int
     * @return the value corresponding to the given string
     * @exception NumberFormatException if the given string is unparsable
     *      into an int
     */
    public static int parseInt(String s) throws NumberFormatException {
        char[] chars = s.toCharArray();
        // The whole string is parsed, so leading or trailing spaces cause a NumberFormatException.
        return parseInt(chars, 0, chars.length);
    }


    /**
     * Parses the <code>long</code> represented by the given character subsequence.
     * Converts decimal long to a long, with an optional leading sign.
     * Values out of the long range raise a <code>NumberFormatException</code>.
     * 
     * @param chars the non-null array of characters
     * @param offset the starting offset in the input array of the first character
     *      of the desired integer, assumed to be in range
     * @param length the number of characters in the subsequence
     * @return the long integer value
     * @exception NumberFormatException if the input subsequence is not parsable
     *      into a long
     */
    public static long parseLong(char[] chars, int offset, int length) throws NumberFormatException {
        long result = 0;
        boolean negative = false;
        int i = offset;
        long limit;
        long multmin;
        int digit;
        int max = offset + length;

        if (max > 0) {
            if (chars[i] == '-') {
                negative = true;
                // This uses the same negative accumulation as parseInt, applied to the long range.
                limit = Long.MIN_VALUE;
                i++;
            } 
            else {
                if (chars[i] == '+') {
                    i++;
                    if (i >= max) {
                        throw new NumberFormatException();
                    }
                }
                limit = -Long.MAX_VALUE;
            }
            // For positive input this is -9223372036854775807 / 10 = -922337203685477580. A total
            // below it would overflow when multiplied by 10.
            multmin = limit / 10;
            if (i < max) {
                digit = digit(chars[i++]);
                if (digit < 0) {
                    throw new NumberFormatException();
                }
                result = -digit;
            }
            while (i < max) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = digit(chars[i++]);
                if (digit < 0 || result < multmin) {
                    throw new NumberFormatException();
                }
                result *= 10;
                // This rejects a total that would pass the limit once the digit is subtracted, so
                // "9223372036854775808" throws and "-9223372036854775808" is accepted.
                if (result < limit + digit) {
                    throw new NumberFormatException();
                }
                result -= digit;
            }
        } 
        else {
            throw new NumberFormatException();
        }
        if (negative) {
            if (i > offset + 1) {
                return result;
            } else { /* Only got "-" */
                throw new NumberFormatException();
            }
        } 
        else {
            // For positive input the total never goes below -Long.MAX_VALUE, so this negation
            // cannot overflow.
            return -result;
        }
    }
    
    
    /**
     * Parses the <code>long</code> represented by the given string.
     * Only decimal digits with an optional leading sign are accepted;
     *  hex digits '0xff' or '#AA' are not accepted.
     * 
     * @param s the non-null, possibly empty string of characters describing a long
     * @return the value corresponding to the given string
     * @exception NumberFormatException if the given string is unparsable
     *      into a long
     */
    public static long parseLong(String s) throws NumberFormatException {
        char[] chars = s.toCharArray();
        return parseLong(chars, 0, chars.length);
    }
    

    /**
     * Converts the given string to ASCII-encoded bytes.
     * The most significant bit of each byte is zero,
     * while the remaining seven bits hold the ASCII code.
     * <p>
     * This method differs slightly from the similar method
     * {@link #fromAscii(byte[])} in that it accepts nulls
     * and returns null for a null input string.
     * Non-ASCII characters are masked to their low seven bits.
     * The converted byte array is not null-terminated.
     * 
     * @param s a string that should only contain ASCII characters
     * @return the encoded byte array, possibly of zero length
     *      but is null if the input string is null
     */
    public static byte[] toAscii(String s) {
        if (s == null) {
            return null;
        }
        char[] chars = s.toCharArray();
        int strLen = chars.length;
        byte[] bytes = new byte[strLen];
        // Characters outside seven bits keep only their low bits. For example, char 0xE9 becomes
        // byte 0x69.
        for (int ii = 0; ii < strLen; ii++) {
            // masking ensures the code is ASCII
            bytes[ii] = (byte) (chars[ii] & 0x7f);
        }
        return bytes;
    }
    
    
    /**
     * Basic conversion of dotted hex quartet to int,
     * assumes complete string is a well-formed pattern.
     * 
     * @param verStr a non-null version string
     * @return the integer value, or -1 if the input string is unparsable.
     */
    public static int toVersion32(String verStr) {
        try {
            int[] parts = new int[4];
            int startNdx = 0;
            // At most four parts are read. Missing parts stay 0, and text after a fourth dot is
            // ignored, so "1.2" packs as 0x01020000.
            for (int ii = 0; ii < parts.length; ii++) {
                int dotNdx = verStr.indexOf('.', startNdx);
                if (dotNdx == -1) {
                    dotNdx = verStr.length();
                }
                String tmp = verStr.substring(startNdx, dotNdx);
                startNdx = dotNdx + 1;
                // Only the low 8 bits of each part are kept. A wider value such as 0x1FF is stored
                // as 0xFF.
                parts[ii] = RbxUtil.parseHex(tmp) & 0x0FF;
                // A trailing dot, as in "1.2.", ends parsing here and leaves the remaining parts
                // at 0.
                if (startNdx >= verStr.length()) {
                    break; // no more dots were encountered
                }
            }
            // A first part of 0x80 or more sets the sign bit, so valid results can be negative.
            // "FF.FF.FF.FF" packs to -1, the same value as the error result.
            int ver32 =
                  (parts[0] << 24)
                | (parts[1] << 16)
                | (parts[2] << 8)
                | (parts[3] << 0)
            ;
            return ver32;
        }
        catch (Exception ex) {
            // Any failure while splitting or parsing a part gives -1.
            return -1;
        }
    }

    
    /**
     * Basic conversion of int to dotted hex-quartet.
     * The last part is omitted when it is zero.
     * @return the dotted hex-quartet, not null
     */
    public static String toVersionStr(int ver32) {
        // The capacity of 11 fits four two-digit parts and three dots. Longer output still fits
        // because the buffer grows.
        StringBuffer sb = new StringBuffer(11);
        // The arithmetic shift copies the sign bit, but masking with 0xff keeps only the intended
        // byte.
        int major = (ver32 >> 24) & 0x0ff;
        int minor = (ver32 >> 16) & 0x0ff;
        int sub   = (ver32 >>  8) & 0x0ff;
        int rev   = (ver32 >>  0) & 0x0ff;
        sb.append(RbxUtil.toHexString(major)).append('.')
          .append(RbxUtil.toHexString(minor)).append('.')
            .append(RbxUtil.toHexString(sub));
        // 0x01020304 is written with four parts, 0x01020300 with three.
        if (rev != 0) {
            sb.append('.').append(RbxUtil.toHexString(rev));
        }
        return sb.toString();
    }

}
