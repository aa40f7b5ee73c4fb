package com.altavio.usbor;

/**
 * Sensor of the 8-sensor part type.
 */
class AdcSensor extends Sensor {
	/**
	 * The part type is fixed to PART_TYPE_8SENSOR. Only the part and port ids vary.
	 */
	public AdcSensor(int part_id, int port_id) {
		super(DeviceDefs.PART_TYPE_8SENSOR, part_id, port_id);
	}
}
