package com.altavio.nexway;

/**
 * This is a simple container class for the connection state.
 * It is not intended to be instantiated.
 */
public class ConnectState {
  /** State value indicating that a connection has been established and is active. */
  public static final int CONNECTED = 1;
  /** State value indicating that the connection has been dropped and reconnect attempts
      are being made. */
  public static final int CONNECTING = 2;
  /** State value signifying that no connection is active and that a connection
      has not been requested by the user. */
  public static final int CONNECT_NOT_REQUESTED = 0;
  /** State value signifying that no connection is active and that
      the maximum number of reconnect attempts has been reached. */
  public static final int RETRY_LIMIT_REACHED = 3;
  /** State value signifying that no connection is active and that
      auto-reconnect has been disabled. */
  public static final int AUTO_RECONNECT_DISABLED = 4;
  
  /**
   * Private so the class cannot be instantiated. It only holds the int state constants that
   * getConnectionState returns.
   */
  private ConnectState() {
  }
}
