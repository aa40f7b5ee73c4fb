/*
 * Classifies the running operating system once, when the class is initialized, by matching the
 * lower-cased os.name system property against known prefixes and substrings, and stores the result
 * as one int code. Each code is a family bit above the low 16 bits plus a small number below them.
 * The static getters return that code, mask it down to its family, or test a single family bit.
 */
package com.altavio.internal;

/**
 * Determines the operating system platform 
 */
public class Platform {

    /**
     * Each family is one distinct bit above the low 16 bits, so a code belongs to exactly one
     * family and isLinux, isMac and isWindows can each test it with a single AND.
     */
    private static final int OS_FAMILY_MAC_OS   = 0x00020000;
    private static final int OS_FAMILY_WINDOWS  = 0x00040000;
    private static final int OS_FAMILY_LINUX    = 0x00100000;
    private static final int OS_FAMILY_SOLARIS  = 0x00200000;
    /**
     * Windows CE has its own family bit, so a CE code makes isWindows return false.
     */
    private static final int OS_FAMILY_WINDOWS_CE = 0x00080000;
    private static final int OS_FAMILY_OTHER    = 0x00010000;
    
    private static final int OS_OTHER           = OS_FAMILY_OTHER   + 1;

    private static final int OS_MAC_OS_OTHER    = OS_FAMILY_MAC_OS  + 1;
    private static final int OS_MAC_OS_X        = OS_FAMILY_MAC_OS  + 2;

    /**
     * Each Windows version adds a distinct power of two to the family bit; for example
     * OS_WINDOWS_XP is 0x00040000 + 32 = 0x00040020.
     */
    private static final int OS_WINDOWS_OTHER   = OS_FAMILY_WINDOWS + 1;
    private static final int OS_WINDOWS_9X      = OS_FAMILY_WINDOWS + 2;
    private static final int OS_WINDOWS_NT      = OS_FAMILY_WINDOWS + 4;
    private static final int OS_WINDOWS_ME      = OS_FAMILY_WINDOWS + 8;
    private static final int OS_WINDOWS_2000    = OS_FAMILY_WINDOWS + 16;
    private static final int OS_WINDOWS_XP      = OS_FAMILY_WINDOWS + 32;
    private static final int OS_WINDOWS_2003    = OS_FAMILY_WINDOWS + 64;

    private static final int OS_LINUX_OTHER     = OS_FAMILY_LINUX   + 1;
    
    private static final int OS_SOLARIS_OTHER   = OS_FAMILY_SOLARIS + 1;
    
    private static final int OS_WINDOWS_CE_OTHER= OS_FAMILY_WINDOWS_CE + 1;

    /**
     * Set once by the static initializer and not changed afterwards.
     */
    private static int os;

    static {
        // A missing os.name property becomes the empty string, which fails every test and ends as
        // OS_OTHER.
        String name = System.getProperty("os.name", "").toLowerCase();

        // The "mac os x" prefix must be tested before the shorter "mac os" prefix, because a "mac
        // os x" name also matches "mac os".
        if (name.startsWith("mac os x") ||
            name.startsWith("darwin")) 
        {
            os = OS_MAC_OS_X;
        } else if (name.startsWith("mac os")) {
            os = OS_MAC_OS_OTHER;
        } else if (name.startsWith("windows")) {
            // The first matching substring wins, so the order matters: "windows 98" becomes
            // OS_WINDOWS_9X, while "windows 2000" fails the 9, nt and me tests and only then
            // matches 2000.
            if (name.indexOf("9") != -1) {
                os = OS_WINDOWS_9X;
            } else if (name.indexOf("nt") != -1) {
                os = OS_WINDOWS_NT;
            } else if (name.indexOf("me") != -1) {
                os = OS_WINDOWS_ME;
            } else if (name.indexOf("2000") != -1) {
                os = OS_WINDOWS_2000;
            } else if (name.indexOf("xp") != -1) {
                os = OS_WINDOWS_XP;
            } else if (name.indexOf("2003") != -1) {
                os = OS_WINDOWS_2003;
            } else if (name.indexOf("ce") != -1) {
                os = OS_WINDOWS_CE_OTHER;
            } else {
                os = OS_WINDOWS_OTHER;
            }
        } else if (name.indexOf("solaris") != -1 ||
                   name.indexOf("sunos") != -1)
        {
            os = OS_SOLARIS_OTHER;
        } else if (name.indexOf("linux") != -1) {
            os = OS_LINUX_OTHER;
        } else {
            os = OS_OTHER;
        }
    }

    /**
     * Protected, so the class can be instantiated only from its package or by subclasses; all its
     * members are static.
     */
    protected Platform() {
    }

    public static int getOs() {
        return os;
    }

    public static int getOsFamily() {
        // Clears the low 16 bits; for OS_WINDOWS_XP, 0x00040020 & 0xFFFF0000 gives 0x00040000.
        return os & 0xFFFF0000;
    }

    public static boolean isLinux() {
        return (os & OS_FAMILY_LINUX) != 0;
    }

    public static boolean isMac() {
        return (os & OS_FAMILY_MAC_OS) != 0;
    }

    public static boolean isWindows() {
        return (os & OS_FAMILY_WINDOWS) != 0;
    }
}
