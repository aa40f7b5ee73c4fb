package com.altavio.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * This class provides common utility functions for Altavio.
 *
 */
public class RbxUtil extends CommonUtil
{
    /**
     * Resolved once at class load and never changed afterwards; every user-file path is built from
     * it.
     */
    private static final String rbxUserDir;
    
    static
    {
        // An explicit com.altavio.dir.user property takes precedence over the home-directory
        // default.
        String rbxPath = System.getProperty("com.altavio.dir.user",
                                            null);
        if (rbxPath == null)
        {
            String userHome = System.getProperty("user.home",
                                                 "");
            // Without user.home the result is the relative path "Altavio", resolved against the
            // current directory.
            if (userHome.length() != 0)
                userHome = userHome + fileSeparator;
                    
            rbxPath = userHome + "Altavio";
        }

        File rbxDir = new File(rbxPath);
        if (! rbxDir.exists())
        {
            // mkdir creates only the last path level, so a missing parent directory also makes
            // this fail.
            if (! rbxDir.mkdir())
            {
                // A failure is only logged; class loading continues and the path is still used as
                // it is.
                Log.get().log(0,
                              "Failed to create user's Altavio directory: " + rbxPath);
            }
        }

        // Written back so that code reading the property later sees the resolved path, including
        // the default.
        System.setProperty("com.altavio.dir.user",
                           rbxPath);

        rbxUserDir = rbxPath;
    }



    /**
     * Returns a file's absolute path, or null if not found.
     * @param   filePath The path of the file to find.
     */
    public static String getAbsolutePathIfExists(String filePath)
    {
        // A null parent makes File treat filePath on its own, relative to the current directory
        // unless it is absolute.
        return getAbsolutePathIfExists(null, filePath);
    }

    /**
     * Returns a file's absolute path, or null if not found.
     * @param   resourceDirPath Optional path to the directory where the file may be found, or null for absolute path.
     * @param   filePath The path of the file to find.
     */
    public static String getAbsolutePathIfExists(String resourceDirPath, String filePath)
    {
        File f = new File(resourceDirPath, filePath);
        return (f.exists() ? f.getAbsolutePath() : null);
    }



    /**
     * Returns the current directory.
     */
    public static String getCurrentDir()
    {
        return System.getProperty("user.dir", ".");
    }



    /**
     * Returns the file size.
     * @param   filePath Path of the file.
     */
    private static int getFileSize(String filePath)
    {
        return getFileSize(new File(filePath));
    }

    /**
     * Returns the file size.
     * @param   f File.
     */
    private static int getFileSize(File f)
    {
        // A missing file reports 0, and sizes over Integer.MAX_VALUE are clamped to it so the int
        // cast cannot wrap.
        long siz;
        if (f.exists())
        {
            siz = f.length();
            if (siz > Integer.MAX_VALUE)
                siz = Integer.MAX_VALUE;
        }
        else
        {
            siz = 0;
        }

        return (int) siz;
    }



    /**
     * Returns the full path of the directory the specified resource was loaded from, or null if not found.
     * @param   srcClass A class from which current context will be derived.
     * @param   fullResourceName The name specified to the getResource() method (with leading '/' and directory),
     *          such as "/com/company/package/resourcename".
     */
    public static String getResourceDir(Class srcClass,
                                        String fullResourceName)
    {
        // A null argument yields null, the same result as "not found".
        if ((srcClass == null) || (fullResourceName == null))
            return null;

        String resDir = null;

        Log.get().log(3,
                      "Finding directory for resource: " + fullResourceName + "...");

        URL url = srcClass.getResource(fullResourceName);

        String sUrl = (url != null ? url.toString() : null);

        Log.get().log(3,
                      " resource URL: " + sUrl);

        //
        // If ends in ".jar!<fullResourceName>", then this is a jar, so full path
        // is the leading part. Otherwise, it is the trailing part of the found name.
        // Example: resource URL=file:/<some path>/altavio.jar!/com/altavio/Altavio/whatever.xml
        // Example: resource URL=file:/<some path>/com/altavio/Altavio/whatever.xml
        //
        if (sUrl != null)
        {
            // Jar case: "jar:file:/a/altavio.jar!/com/x.xml" trims to "file:/a/altavio.jar", and the
            // result is that jar's parent, "/a".
            if (sUrl.startsWith("jar:"))
            {
                String trimmedUrl = sUrl.substring("jar:".length(),
                                                   sUrl.indexOf("!"));

                Log.get().log(3,
                              " trimmed URL: " + trimmedUrl);

                // A malformed URI is swallowed and treated as not found.
                try
                {
                    URI jarUri = new URI(trimmedUrl);
                    // Only file URIs map to a local path; any other scheme leaves resDir null.
                    if ("file".equalsIgnoreCase(jarUri.getScheme()))
                    {
                        File f = new File(jarUri);
                        Log.get().log(3,
                                      " jar path: " + f.getAbsolutePath());
                        
                        resDir = f.getParent();
                        Log.get().log(3,
                                      " jar parent path: " + resDir);
                    }   
                }
                catch (URISyntaxException ex) {}
            }
            else
            {
                // This should be a directly accessible filesystem path.
                int nameNdx = sUrl.lastIndexOf(fullResourceName);
                if (nameNdx != -1)
                {
                    // Directory case: "file:/a/com/x.xml" with name "/com/x.xml" trims to
                    // "file:/a", which becomes the result. lastIndexOf takes the final occurrence
                    // in case the name also appears earlier in the path.
                    String trimmedUrl = sUrl.substring(0,
                                                       nameNdx);

                    Log.get().log(3,
                                  " trimmed URL: " + trimmedUrl);

                    try
                    {
                        // Going through URI decodes escapes such as %20 before File sees the path.
                        URI resUri = new URI(trimmedUrl);
                        if ("file".equalsIgnoreCase(resUri.getScheme()))
                        {
                            File f = new File(resUri);
                            resDir = f.getAbsolutePath();
                            Log.get().log(3,
                                          " res base path: " + resDir);
                        }   
                    }
                    catch (URISyntaxException ex) {}
                }
            }
        }

        if (resDir != null)
            Log.get().log(3,
                          " Resource directory found: " + resDir);
        else
            Log.get().log(3,
                          " Resource directory not found.");

        return resDir;
    }



    /**
     * Returns the path of Altavio's user directory.
     */
    public static String getAltavioUserDirPath()
    {
        return rbxUserDir;
    }

    /**
     * Returns the path of a file in Altavio's user directory.
     * @param   filename Name of the file (without directory).
     */
    public static String getAltavioUserFilePath(String filename)
    {
        // The file need not exist; the name is appended as given.
        return rbxUserDir + fileSeparator + filename;
    }



    /**
     * Returns the stack trace as a string.
     * @param   th The throwable with a stack trace.
     */
    public static String getStackTrace(Throwable th)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        th.printStackTrace(pw);
        // Flushed so all of the trace text is in sw before it is read.
        pw.flush();
        return sw.toString();
    }



    /**
     * Returns a timestamp of the current time. Precision in milliseconds.
     */
    public static long getTimestamp()
    {
        // Wall-clock time; it jumps when the system clock is changed, so it does not suit interval
        // timing.
        return System.currentTimeMillis();
    }



    /**
     * Parses a string of hex digits to an integer.
     * @param   s String with hex digits. Must not contain leading 0x.   
     */
    public static int parseHex(String s) throws NumberFormatException
    {
        // An optional sign is accepted. "ff" gives 255, but "ffffffff" exceeds int range and
        // throws, so negative values from toHexString do not parse back.
        return Integer.parseInt(s, 16);
    }



    /**
     * Reads a binary file into a byte array and returns it.
     * @param   filePath Path of the file.
     * @throws  RbxIOException
     */
    public static byte[] readBinFile(String filePath)
            throws RbxIOException
    {
        try
        {
            FileInputStream fis = new FileInputStream(filePath);
            try
            {
                // Read into a byte array, growing array size as needed.
                byte[] binBytes = new byte[50 * 1024];

                // The buffer starts at 51200 bytes (50 * 1024).
                int totalRead = 0;
                int offset = 0;
                int readLen = binBytes.length;

                for (;;)
                {
                    // readLen stays above 0 because growth happens exactly when a read fills the
                    // remaining space. A zero-length read would return 0 and the loop would never end.
                    int numBytesRead = fis.read(binBytes, offset, readLen);
                    if (numBytesRead == -1)
                        break;

                    // Grow array only if it is about to fill up.
                    if (numBytesRead >= readLen)
                    {
                        // Doubling: once 51200 bytes are filled, the array becomes 102400 bytes with
                        // 51200 free.
                        byte[] biggerArray = new byte[binBytes.length * 2];
                        System.arraycopy(binBytes, 0, biggerArray, 0, binBytes.length);

                        binBytes = biggerArray;
                    }

                    offset += numBytesRead;
                    readLen = binBytes.length - offset;
                    totalRead += numBytesRead;
                }

                // Trimmed to the bytes actually read; an empty file gives a zero-length array.
                byte[] finalArray = new byte[totalRead];
                System.arraycopy(binBytes, 0, finalArray, 0, totalRead);

                return finalArray;
            }
            finally
            {
                fis.close();
            }
        }
        catch (IOException ex)
        {
            // Only the message is kept; the original exception and its stack trace are dropped.
            throw new RbxIOException(ex.getMessage());
        }
    }



    /**
     * Reads a text file into a char array and returns it.
     * @param   filePath Path of the file.
     * @throws  RbxIOException
     */
    public static char[] readTextFile(String filePath)
            throws RbxIOException
    {
        return readTextFile(new File(filePath));
    }

    /**
     * Reads a text file into a char array and returns it.
     * @param   f File.
     * @throws  RbxIOException
     */
    public static char[] readTextFile(File f)
            throws RbxIOException
    {
        try
        {
            FileReader fr = new FileReader(f);
            try
            {
                // Read into a char array, growing array size as needed.
                int fileSize = getFileSize(f);
                // File length is in bytes and only estimates the char count; the 512 spare chars and
                // the doubling below cover any shortfall. An empty file starts with 512 chars and
                // returns an empty array.
                char[] textChars = new char[fileSize + 512];

                int totalRead = 0;
                int offset = 0;
                int readLen = textChars.length;

                for (;;)
                {
                    // The same rule as in readBinFile applies: readLen stays above 0.
                    int numCharsRead = fr.read(textChars, offset, readLen);
                    if (numCharsRead == -1)
                        break;

                    // Grow array only if it is about to fill up.
                    if (numCharsRead == readLen)
                    {
                        char[] biggerArray = new char[textChars.length * 2];
                        System.arraycopy(textChars, 0, biggerArray, 0, textChars.length);

                        textChars = biggerArray;
                    }

                    offset += numCharsRead;
                    readLen = textChars.length - offset;
                    totalRead += numCharsRead;
                }

                char[] finalArray = new char[totalRead];
                System.arraycopy(textChars, 0, finalArray, 0, totalRead);

                return finalArray;
            }
            finally
            {
                fr.close();
            }
        }
        catch (IOException ex)
        {
            throw new RbxIOException(ex.getMessage());
        }
    }



    /**
     * Converts an integer to a hex string.
     * The hex digits are [0-9,a-f]. Does *not* include leading '0x'.
     * @param   value Number to convert.
     */
    public static String toHexString(int value)
    {
    	// Negative values come out as two's complement, so -1 gives "ffffffff".
    	return Integer.toHexString(value);
    }
}
