/*
 * Base for sensor parts that checks name clashes only among the sensors of the same pod, ignoring
 * case. A rename is rejected when the pod enforces uniqueness and another sensor already has the
 * name.
 */
package com.altavio.usbor.config;

/**
 * An abstraction of a sensor
 */
public abstract class CfgSensor extends CfgPart {

  public CfgSensor(String name, int port) {
    super(name, port);
  }


  public CfgSensor() {
    super();
  }


  /**
   * Returns the sibling sensors that share this sensor's name, or an empty array when the sensor
   * is not in a pod.
   */
  public synchronized CfgPart[] getNameConflicts() {
    CfgPod pod = getPod();
    if(pod == null)
      return new CfgPart[0];

    CfgSensor[] matches = pod.getSensors(getName());

    CfgPart[] conflicts = new CfgPart[matches.length - 1];
    if(conflicts.length > 0) {
      int dupNdx = 0;
      for(int ii=0; ii < matches.length; ++ii)
        if(matches[ii] != this)
          conflicts[dupNdx++] = matches[ii];

      return conflicts;
    }
    else
      return conflicts;
  }


  public boolean hasNameConflict() {
    CfgPod pod = getPod();
    if(pod == null)
      return false;

    CfgSensor[] matches = pod.getSensors(getName());
    return matches.length > 1;
  }


  /**
   * A sensor with no pod, or in a pod that does not enforce uniqueness, is renamed without any
   * check.
   */
  public synchronized void setName(String newName) throws ConfigException {
    CfgPod pod = getPod();
    if(pod != null && pod.isUniquenessEnforced()) {
      CfgSensor dup = pod.getSensor(newName);
      if(dup != null && dup != this)
        throw new ConfigException("Duplicate Sensor name: " + newName);
    }

    super.setName(newName);
  }

}
