package com.altavio.nexway;

/**
 * This interface represents a digital output (digout) port on a Nexway pod.
 *
 * @see Pod
 */
public interface Digout {
  /**
   * Returns the Nexway-assigned ID for this digout.
   * @return the Nexway-assigned ID for this digout
   */
  public int getId();
  
  /**
   * Returns the last known modification number for this digout.
   * @return the last known modification number
   */      
  public int getMod();
  
  /**
   * Returns the pod associated with this digout.
   * @return the pod associated with this digout
   */
  public Pod getPod();

  /**
   * Returns the port number this digout is attached to.
   * @return the port number this digout is attached to
   */
  public int getPort();

  /**
   * Returns the last known value of this digout.
   * @return the last known value of this digout
   */    
  public int getValue();
}
