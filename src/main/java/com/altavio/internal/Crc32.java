package com.altavio.internal;

/**
 * Simple MSB CRC computation.
 * <p>
 * Synchronization: The CRC computation is not synchronized.
 * If multiple threads are computing CRCs with the same object, 
 * as opposed to running multiple CRCs with each thread having its own object,
 * then they must synchronize on the object themselves.
 * Since the computation is usually quick, most clients will find
 * that clearly-localized synchronization of only the 
 * {@link #runCrc} method will be sufficient.
 * 
 */
public class Crc32 {
    
    //-------- class constants ---------------------------------------------------------------------------------------
    
    /** The standard polynomial used for 32 bit CRC checks. */
    private static final int stdPolynomial = 0x04C11DB7;
    
    
    //-------- member data -------------------------------------------------------------------------------------------
    
    /** The polynomial used for CRC computation. */
    private final int poly;
    
    /** CRC bit churn buffer. */
    private int workBuf;
    
    
    //-------- construction & release --------------------------------------------------------------------------------
    
    /** Creates a new instance ready for processing the standard polynomial and seed of zero. */
    public Crc32() {
        // With seed 0 and the standard polynomial, the result is the raw register after the data.
        // No bit reflection and no final XOR are applied.
        this(0);
    }
    
    
    /** Creates a new instance ready for processing the standard polynomial with custom seed. */
    public Crc32(int seed) {
        this(stdPolynomial, seed);
    }
    
    
    /** 
     * Creates a new instance ready for processing the passed polynomial and seed.
     */
    public Crc32(int polynomial, int seed) {
        this.poly = polynomial;
        this.workBuf = seed;
    }
    

    //-------- private methods ---------------------------------------------------------------------------------------

    /**
     * Shifts one input bit into the working buffer,
     * applying the polynomial when the high bit falls out.
     */
    private void churnBit(boolean inputBit) {
        // The unsigned shift yields 1 for a set high bit. A signed shift would yield -1 and fail
        // the comparison.
        boolean outBit = (workBuf >>> 31) == 1;
        workBuf = workBuf << 1;
        if (inputBit) {
            workBuf |= 1;
        }
        // The polynomial is applied after the shift and the new input bit, only when a 1 bit left
        // the register.
        if (outBit) {
            workBuf ^= poly;
        }
    }
    
    
    /** 
     * Churns the bits of one byte, most significant bit first.
     */
    private void churnByte(byte inputByte) {
        for (int ii = 7; ii >= 0; --ii) {
            // For ii = 7 the mask is (byte) 0x80, which is -128. The byte and the mask are widened
            // the same way, so the equality still detects the top bit.
            byte bitMask = (byte) (1 << ii);
            boolean inputBit = ((inputByte & bitMask) == bitMask);
            churnBit(inputBit);
        }
    }
    
    
    //-------- public methods ----------------------------------------------------------------------------------------

    /**
     * Runs the entire input array through the CRC computation engine.
     * The CRC seed was passed to the constructor.
     * 
     * @param bytes never null, subsequence to compute CRC on
     * @return the CRC
     */
    public int runCrc(byte[] bytes) {
        return runCrc(bytes, 0, bytes.length);
    }
    
    
    /**
     * Runs the specified byte array subsequence through the CRC computation engine.
     * The CRC seed was passed to the constructor.
     * Calls {@link #churnByte} to do the actual CRC bit processing. 
     * 
     * @return the CRC
     */
    public int runCrc(byte[] bytes, int offset, int length) {
        
        // offset + length must stay within the array. Nothing resets the register between calls,
        // so a second call on the same object continues from the previous result, not from the
        // seed. An empty range returns the register unchanged.
        int term = offset + length;
        for (int ii = offset; ii < term; ++ii) {
            churnByte(bytes[ii]);
        }
        return workBuf;
    }
    
    
}
