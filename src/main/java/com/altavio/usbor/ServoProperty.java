/*
 * A fixed set of twelve servo properties, each with a name, an array index from 0 to 11 and a RAM
 * flag bit. Both constructors are private, so only these constants exist and they can be compared
 * by identity. The seven properties that can be made constant hold the bits 0x01 to 0x40. POS,
 * INVERT, PINNED, POWER and ABSI hold 0, so a test against a RAM flag word never marks them as
 * set.
 */
package com.altavio.usbor;

// Instances of this class represent the servo configuration and ram properties.

public class ServoProperty {

    private String name;
    private int ndx;
    private byte ramFlag;

    public static final ServoProperty POS = new ServoProperty("pos", 0, ((byte)0x00));
    public static final ServoProperty MINPOS = new ServoProperty("minpos", 1, ((byte)0x01));
    public static final ServoProperty MAXPOS = new ServoProperty("maxpos", 2, ((byte)0x02));
    public static final ServoProperty INITPOS = new ServoProperty("initpos", 3, ((byte)0x04));
    public static final ServoProperty P0POS = new ServoProperty("p0pos", 4, ((byte)0x08));
    public static final ServoProperty MAXSPD = new ServoProperty("maxspd", 5, ((byte)0x10));
    public static final ServoProperty ACCEL = new ServoProperty("accel", 6, ((byte)0x20));
    public static final ServoProperty DECEL = new ServoProperty("decel", 7, ((byte)0x40));
    public static final ServoProperty INVERT = new ServoProperty("invert", 8, ((byte)0x00));
    public static final ServoProperty PINNED = new ServoProperty("pinned", 9, ((byte)0x00));
    public static final ServoProperty POWER = new ServoProperty("power", 10, ((byte)0x00));
    public static final ServoProperty ABSI = new ServoProperty("absi", 11, ((byte)0x00));

    /**
     * Must equal the number of constants and one more than the largest index, since callers use it
     * to size arrays indexed by getIndex.
     */
    private static final int NUM_PROPS = 12;

    private ServoProperty(String name, int num, byte ramFlag)
    {
        this.name = name;
        this.ndx = num;
        this.ramFlag = ramFlag;
    }

    private ServoProperty()
    {
    }

    // Returns a new array enumerating
    // what props are constable.
    public static ServoProperty[] getConstableProperties()
    {
	// A new array is built on each call, so a caller may change it without affecting others.
	return new ServoProperty[] { MINPOS, MAXPOS, INITPOS, P0POS, MAXSPD, ACCEL, DECEL };
    }


    public int getIndex() { return this.ndx; } // position in array
    public String getName() { return name; } // name for property
    public static int getPropertyCount() { return NUM_PROPS; } // number of props
    public byte getRamFlag() {return ramFlag;}
    public String toString() { return name; }
}
