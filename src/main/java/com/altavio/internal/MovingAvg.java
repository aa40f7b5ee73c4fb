package com.altavio.internal;

/**
 * Maintains a circular buffer of longs. Perfect for implementing
 * a moving average of values.
 */
public class MovingAvg
{
	public static final int DEFAULT_CAPACITY = 32;
	private int capacity;
	private int count;
	private long[] samples;
	private int tail;

	/**
	 * Same as calling MovingAvg(DEFAULT_CAPACITY);
	 */
	public MovingAvg()
	{
		this( DEFAULT_CAPACITY );
	}

	/**
	 * @param maxCapacity Number of samples kept in the buffer.
	 */
	public MovingAvg(int maxCapacity)
	{
		capacity = maxCapacity;
		samples = new long[ maxCapacity ];
		count = 0;
		tail = 0;
	}

	public synchronized void add(long newSample)
	{
		samples[tail] = newSample;
		// Once full, each add overwrites the oldest sample. A capacity of 0 makes the modulo throw
		// ArithmeticException.
		tail = ((tail + 1) % capacity);
		if (count != capacity)
			count++;
	}

	public synchronized void clear()
	{
		count = 0;
		tail = 0;
	}

	public synchronized long getAverage()
	{
		// Integer division truncates: samples 3 and 4 average 3.
		return (count == 0) ? 0 : getSum() / count;
	}

	public synchronized int getCapacity()
	{
		return capacity;
	}

	public synchronized long getSum()
	{
		long sum = 0;
		int ii = 0;
		while (ii < count)
			sum += samples[ii++];
		return sum;
	}

	public synchronized int size()
	{
		return count;
	}
}
