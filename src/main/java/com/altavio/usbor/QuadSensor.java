/*
 * Sensor of type PART_TYPE_QSENSOR that also holds two fixed ints, maxLow and minHigh.
 */
package com.altavio.usbor;

/**
 * Represents a quadrature sensor.
 *
 */

class QuadSensor extends Sensor {
  final int maxLow;
  final int minHigh;

  public QuadSensor(int id, int port, int maxLow, int minHigh) {
    super(DeviceDefs.PART_TYPE_QSENSOR, id, port);
    this.maxLow = maxLow;
    this.minHigh = minHigh;
  }
}
