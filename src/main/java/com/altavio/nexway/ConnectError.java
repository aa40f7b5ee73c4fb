package com.altavio.nexway;

/**
 * Error codes describing the outcome of a connection attempt.
 */
public class ConnectError {
  /** Constant indicating that no error has occurred. */
  public static final int NO_ERROR = 0;

  /** Constant indicating that an error has occurred that resulted in a disconnect. */
  public static final int DISCONNECTED = 1;

  /** Constant indicating that a host with the specified name was not found. */
  public static final int HOST_NOT_FOUND = 2;

  /** Constant indicating that an I/O error has occurred. */
  public static final int IO_ERROR = 3;

  /** Constant indicating that the server is an incompatible version and thus cannot be
      connected to. */
  public static final int UNSUPPORTED_VERSION = 4;

  /** Constant indicating that the thread that attempted to establish a connection was interrupted. */
  public static final int INTERRUPTED = 5;
}
