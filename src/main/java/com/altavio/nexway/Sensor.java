package com.altavio.nexway;

public interface Sensor {
	/**
	 * Type codes returned by getType().
	 */
	public static final int TYPE_ADC = 4;
	public static final int TYPE_QUADRATURE = 5;

	/**
	 * @return The id of the sensor
	 */
	public abstract int getId();

	/**
	 * @return A counter that is incremented each time the sensor is modified.
	 */
	public abstract int getMod();

	/**
	 * @return The pod that this sensor resides on.
	 */
	public abstract Pod getPod();

	/**
	 * @return the pod port that this sensor is hooked to
	 */
	public abstract int getPort();

	/**
	 * @return The sensor type
	 */
	public abstract int getType();

	/**
	 * @return The sensor value
	 */
	public abstract int getValue();

}
