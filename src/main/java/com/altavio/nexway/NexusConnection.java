package com.altavio.nexway;

import com.altavio.RbxUnsupportedVersionException;

import java.io.IOException;
import java.net.UnknownHostException;

/**
 *  Represents a Nexway connection to a copy of Nexus. Each connection provides access
 *  to cameras and USB Altavio devices (usbors).
 */
public interface NexusConnection {
  
  /**
   * Returns the number of available cameras.
   * @return number of available cameras
   */
  public int  getCamCount();
  
  /**
   * Returns a reference to the camera with the specified index.
   * @param index index of the camera to be accessed
   * @return reference to the camera
   */
  public Cam getCamByIndex(int index);
  
  /**
   * Returns a reference to the camera with the specified name.
   * @param name name of the camera to be accessed
   * @return reference to the camera
   */    
  public Cam getCamByName(String name);
  
  /**
   * Returns a reference to all of the current cameras.
   * @return reference to all of the current cameras
   */      
  public Cam[] getCams();
  
  /**
   * Returns the modification number associated with the camera list.
   * @return the modification number associated with the camera list
   */    
  public int getCamListMod();
  
  /**
   * Returns the current connection attempt state, one of the values defined in {@link ConnectState}.
   * @return the current connection attempt state
   */      
  public int getConnectionState();

  /**
   * Returns the connection error from the last attempt to connect to Nexus, one of the
   * values defined in {@link ConnectError}.
   * @return the connection error
   */
  public int getLastConnectionError();
  
  /**
   * Returns the name assigned to this connection.
   * @return name assigned to this connection
   */
  public String getName();
  
  /**
   * Returns the version of this Nexus.
   * @return version of this Nexus
   */
  public String getNexusVersion();
  
  /**
   * Returns the reference to the Nexway instance managing this connection.
   * @return reference to the Nexway instance managing this connection
   */
  public Nexway getNexway();
  
  /**
   * Returns the location of the nexway proxy in the repository.
   * @return the location of the nexway proxy in the repository
   */
  public String getRepLocation();
  
  /**
   * Returns the name used by the nexway proxy in the repository.
   * @return the name used by the nexway proxy in the repository
   */    
  public String getRepName();
  
  /**
   * Returns the time in milliseconds it recently took a nexway proxy to reply.
   * @return the time in milliseconds
   */
  public int getRepResponseTimeMs();
  
  /**
   * Returns a reference to the usbor with the specified index.
   * @param index index of the usbor to be accessed
   * @return reference to a <code>Usbor</code> object
   */
  public Usbor getUsborByIndex(int index);

  /**
   * Returns a reference to the usbor with the specified name.
   * @param name the name of the usbor to be accessed
   * @return reference to a <code>Usbor</code> object
   */  
  public Usbor getUsborByName(String name);
  
  /**
   * Returns a reference to the usbor with the specified serial number.
   * @param serialNum serial number of the usbor to be accessed
   * @return reference to a <code>Usbor</code> object
   */    
  public Usbor getUsborBySerialNum(String serialNum);

  /**
   * Returns the number of available usbors.
   * @return number of available usbors
   */
  public int getUsborCount();

  /**
   * Returns the modification number associated with the usbor list.
   * @return the modification number associated with the usbor list
   */    
  public int getUsborListMod();
  
  /**
   * Returns a reference to all of the current usbors.
   * @return reference to all of the current usbors
   */      
  public Usbor[] getUsbors();
  
  /**
   * Attempts to synchronously establish a connection with Nexus.
   * 
   * @throws UnknownHostException if the specified host name cannot be resolved
   * @throws IOException if a connection with Nexus cannot be established
   * @throws RbxUnsupportedVersionException if the version of Nexus is incompatible with this version
   *  of Nexway  
   * @throws InterruptedException if the connect is interrupted before completing
   * @throws IllegalStateException if the connection is in a state that does not allow connecting
   *    
   * @see #connectAsync
   * @see #isConnected
   */
  public void connect() throws UnknownHostException, IOException, RbxUnsupportedVersionException,
                               InterruptedException, IllegalStateException;
  
  /**
   * Establishes a connection with Nexus in a non-blocking fashion.
   *  
   * @see #connect
   * @see #isConnecting
   */
  public void connectAsync();
  
  /**
   * Disconnects the client side of the connection to the Nexus.
   */
  public void disconnect();
    
  /**
   * Returns the period (seconds) between reconnect attempts.
   *
   * @return the number of seconds to wait between attempts
   *
   * @see #setAutoReconnectEnabled
   * @see #setAutoReconnectIntervalSec
   * @see #setAutoReconnectLimit
   */
  public int getAutoReconnectIntervalSec();

  /**
   * Returns the maximum number of reconnect attempts.
   *
   * @return the maximum number of reconnect attempts
   *
   * @see #setAutoReconnectEnabled
   * @see #setAutoReconnectIntervalSec
   * @see #setAutoReconnectLimit
   */
  public int getAutoReconnectLimit();

  /**
   * Returns the status of whether automatic reconnection is enabled or disabled.
   *
   * @return true if auto-reconnect is enabled, otherwise false.
   *
   * @see #setAutoReconnectEnabled
   * @see #setAutoReconnectIntervalSec
   * @see #setAutoReconnectLimit
   */
  public boolean isAutoReconnectEnabled();

  /**
   * Returns true if this <code>NexusConnection</code> is connected to Nexus,
   * otherwise it returns false.
   * 
   * @return true if connected, otherwise false
   */
  public boolean isConnected();
  
  /**
   * Returns true if a connection is currently being established,
   * otherwise it returns false.
   * 
   * @return true if a connection is currently being established,
   * otherwise it returns false
   *
   * @see #connectAsync
   */
  public boolean isConnecting();

  /**
   * Changes the time period (seconds) between reconnect attempts.
   *
   * @param interval number of seconds to wait between retries
   *
   * @see #setAutoReconnectEnabled
   * @see #setAutoReconnectLimit
   */
  public void setAutoReconnectIntervalSec(int interval);

  /**
   * Changes the maximum number of reconnect attempts.
   *
   * @param limit maximum number of retries
   *
   * @see #setAutoReconnectEnabled
   * @see #setAutoReconnectIntervalSec
   */
  public void setAutoReconnectLimit(int limit);

  /**
   * Enables or disables automatic reconnection.
   *
   * @param enabled true to enable auto-reconnect, false to disable it
   * 
   * @see #setAutoReconnectIntervalSec
   * @see #setAutoReconnectLimit
   */
  public void setAutoReconnectEnabled(boolean enabled);
  
}
