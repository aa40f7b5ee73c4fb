/*
 * Holds one pod digital output: fixed id, port and flags plus a value whose changes bump mod;
 * getters read value and mod under the pod's outputsLock.
 */
package com.altavio.nexway;

/**
 * This class represents a Nexway digital output port.
 *
 * @see Pod
 */
class DigoutImage implements Digout {
  final private PodImage pod;
  final private int id;
  final private int port;
  final private int configFlags;
  private int value;
  private int mod;
    
  DigoutImage(PodImage pod, int digoutId, int digoutPort, int cfgFlags) {
    super();
    this.pod = pod;
    id = digoutId;
    port = digoutPort;
    configFlags = cfgFlags;
    value = 0;
    mod = 1;
  }
  
  /**
   * Writes id then value and saves mod when the caller's saved copy differs, returning the next
   * free index, e.g. 4 becomes 6.
   */
  int fillCheckList(int[] modList, int modNdx, int[] checkList, int checkNdx) {
    if (modList[modNdx] != mod) {
      checkList[checkNdx++] = id;
      checkList[checkNdx++] = value;
      modList[modNdx] = mod;
    }
    return checkNdx;
  }

  public int getId() {
    return id;
  }
  
  public int getMod() {
    synchronized(pod.outputsLock) {
      return mod;
    }
  }
  
  public Pod getPod() {
    return pod;
  }

  public int getPort() {
    return port;
  }

  public int getValue() {
    synchronized(pod.outputsLock) {
      return value;
    }
  }

  boolean updateValue(int newValue) {
    if (value != newValue) {
      value = newValue;
      // Skipping zero on wraparound means a saved mod of zero never matches.
      if (++mod == 0) { // don't allow mod to be zero
        mod = 1;        
      }
      return true;
    }
    return false;
  }
}
