/*
 * Configures a quadrature sensor with two thresholds, maxLow and minHigh, that the setters keep
 * strictly ordered, fixed RAM and ROM costs, and port conflict checks against every quadrature in
 * the pod's config. Validation requires an odd port and thresholds within byte-sized ranges.
 */
package com.altavio.usbor.config;

public class CfgQuadrature extends CfgSensor {
  /**
   * The defaults satisfy maxLow < minHigh.
   */
  private static final int DEFAULT_MAXLOW = 105;
  private static final int DEFAULT_MINHIGH = 150;

  private int maxLow = DEFAULT_MAXLOW;
  private int minHigh = DEFAULT_MINHIGH;


  public CfgQuadrature(String name, int port) {
    super(name, port);
  }


  public CfgQuadrature() {
    super();
  }


  public synchronized int getMaxLow() {
    return maxLow;
  }


  public synchronized int getMinHigh() {
    return minHigh;
  }


  /**
   * Returns the other quadratures in the config on this port, leaving this one out, or an empty
   * array when there is no pod.
   */
  public synchronized CfgPart[] getPortConflicts() {
    CfgPod pod = getPod();
    if(pod == null)
      return new CfgPart[0];

    CfgQuadrature[] matches = pod.getConfig().getQuads(getPort());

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


  public synchronized int getRamCost() {
    return 2;
  }


  public synchronized int getRomCost() {
    return 8;
  }


  public boolean hasPortConflict() {
    CfgPod pod = getPod();
    if(pod == null)
      return false;

    CfgQuadrature[] matches = pod.getConfig().getQuads(getPort());
    return matches.length > 1;
  }


  /**
   * Pushes minHigh up so it stays above maxLow. Example: setting maxLow to 160 while minHigh is
   * 150 makes minHigh 161.
   */
  public synchronized void setMaxLow(int value) {
    if(maxLow != value) {
      maxLow = value;
      if(minHigh <= value) minHigh = value+1;
      makeDirty();
    }
  }


  /**
   * Pulls maxLow down so it stays below minHigh. Example: setting minHigh to 100 while maxLow is
   * 105 makes maxLow 99.
   */
  public synchronized void setMinHigh(int value) {
    if(minHigh != value) {
      minHigh = value;
      if(maxLow >= value) maxLow = value-1;
      makeDirty();
    }
  }


  public synchronized void validateConfig() throws ConfigException {
    validatePort("Quadrature sensor");

    int port = getPort();
    // Rejects even ports; a negative odd port also fails, since Java's remainder keeps the sign
    // and gives -1.
    if(port % 2 != 1) {
      StringBuffer sb = new StringBuffer()
                       .append("Quadrature sensor port must be on an odd-numbered port.")
                       .append(" Port: ")
                       .append(port);
      throw new ConfigException(sb.toString());
    }

    // The setters can push values past these ranges, for example maxLow 255 forcing minHigh to
    // 256, so both are checked here.
    validatePropertyValue("maxLow", maxLow, 0, 254);
    validatePropertyValue("minHigh", minHigh, 1, 255);
  }

  private void validatePropertyValue(
    String prop, int value, int min, int max) throws ConfigException {

    if(value < min || value > max) {
      StringBuffer sb = new StringBuffer()
                       .append("Quadrature property out of range.")
                       .append(" Property: ")
                       .append(prop)
                       .append(" Value: ")
                       .append(value)
                       .append(" Min: ")
                       .append(min)
                       .append(" Max: ")
                       .append(max);
      throw new ConfigException(sb.toString());
    }
  }

}
