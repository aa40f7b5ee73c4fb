package com.altavio.internal;

/**
 * General constants.
 */
public interface RbxConstants {
    /**
     * The default TCP/IP port for Nexus comms.
     */
    public static final int DEFAULT_NEXUS_PORT = 4575;

    /**
     * Name of the sub-directory under the user's home directory.
     */
    public static final String RBX_USER_SUBDIR = "Altavio";

    /**
     * Web help URL for USBOR.
     */
    public static final String USBOR_WEB_HELP_URL = "http://www.vendor.example/tut-ref.html";

}
