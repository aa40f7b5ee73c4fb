package com.altavio.internal;

/**
 * This class lists the names of the System Properties supported by the code.
 * <p>
 * This constructor is made private to suppress instantiation of this class.
 */
public class RbxSysProps {
    /**
     * System property naming the user directory.
     */
    public static final String RBX_USER_DIR = "com.altavio.dir.user";

    /**
     * System property naming the log file.
     */
    public static final String LOG_FILE = "com.altavio.log.file";

    /**
     * System property for the log level.
     */
    public static final String LOG_LEVEL = "com.altavio.log.level";

    /**
     * System property for also logging to System.out.
     */
    public static final String LOG_TO_SYSOUT = "com.altavio.log.toSysOut";

    /**
     * The TCP/IP port the Nexus Server listens to for Nexus Client communications.
     */
    public static final String NEXUS_TCPIP_PORT = "com.altavio.nexus.port";

    /**
     * The TCP/IP port the Nexway listens to for Nexus Client communications.
     */
    public static final String NEXWAY_TCPIP_PORT = "com.altavio.nexway.port";

    /**
     * System property for the default PHB interval.
     */
    public static final String DEFAULT_PHB_INTERVAL = "com.altavio.usbor.defaultPhbInterval";

    /**
     * System property for the default SHB interval.
     */
    public static final String DEFAULT_SHB_INTERVAL = "com.altavio.usbor.defaultShbInterval";

    /**
     * System property naming the usbor JNI library.
     */
    public static final String USBOR_JNI_LIB = "com.altavio.usbor.jniLib";

    /**
     * System property naming the directory of the rbxUsbor.jar.
     */
    public static final String USBOR_JAR_DIR = "com.altavio.dir.rbxUsbor.jar";

    /**
     * System property for warm shutdown.
     */
    public static final String WARM_SHUTDOWN = "com.altavio.usbor.warmShutdown";

    /**
     * System property selecting the usbor config loader.
     */
    public static final String USBOR_CONFIG_LOADER = "com.altavio.usbor.cfgLoader";

    /**
     * System property for verbose XML output of Nexus communications.
     */
    public static final String VERBOSE_XML = "com.altavio.nexus.verboseXml";

    /**
     * This constructor is private to disallow instantiation of this
     * class.
     */
    private RbxSysProps() {}
}
