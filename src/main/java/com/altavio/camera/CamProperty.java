/*
 * Holds one camera property's type, range, default and step, all fixed at construction, plus a
 * current value that is the only mutable part; reads and writes of the value are synchronized.
 */
package com.altavio.camera;

public class CamProperty {

	private int def;
	private int max;
	private int min;
	private int step;
	private int type;
	private int value;


	public CamProperty(int type_, int min_, int max_, int def_, int step_, int value_) {
		type = type_;
		min = min_;
		max = max_;
		def = def_;
		step = step_;
		value = value_;
	}


     public CamProperty() {
		this(0, 0, 0, 0, 0, 0);
     }
     
     
	public int getDefault() {
		return def;
	}
	
	
	public int getMax() {
		return max;
	}
	
	
	public int getMin() {
		return min;
	}
	

	public int getStep() {
		return step;
	}
	

	public int getType() {
		return type;
	}

	
	public synchronized int getValue() {
		return value;
	}

	
	/**
	 * The range is inclusive and step is not enforced: with min 0 and max 10, a value of 10 is
	 * accepted and 11 throws.
	 */
	public synchronized void setValue(int newValue) throws IllegalArgumentException {
		if (newValue < min || newValue > max)
			throw new IllegalArgumentException("Value out of range - " + newValue);
		
		value = newValue;
	}


}
