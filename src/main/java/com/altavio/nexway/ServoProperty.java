/*
 * Defines the servo property indices 0 through 11 as int constants, a name table indexed by those
 * same values, and static helpers that list the indices, count them and map one to its name.
 * Because the indices also serve as array positions, the order of PropNames must match the
 * constant values.
 */
package com.altavio.nexway;

/** Enumeration of the properties of a servo. */
public class ServoProperty {
    // -----------------------------
    // Public static constant members

    public static final int POS = 0;
    public static final int MINPOS = 1;
    public static final int MAXPOS = 2;
    public static final int INITPOS = 3;
    public static final int P0POS = 4;
    public static final int MAXSPD = 5;
    public static final int ACCEL = 6;
    public static final int DECEL = 7;
    public static final int INVERT = 8;
    public static final int PINNED = 9;
    public static final int POWER = 10;
    public static final int ABSI = 11;

    // -----------------------------
    // Package-private constants

    static final int NUM_PROPS = 12;

    // -----------------------------
    // Private static members

    private static final String[] PropNames = {
	"pos", "minpos", "maxpos", "initpos", "p0pos", "maxspd", "accel",
	"decel", "invert", "pinned", "power", "absi" };

    // -----------------------------
    // Private constructor

    private ServoProperty() {}

    // -----------------------------
    // Public static methods

    public static int[] getAll() {
	// A new array is built on each call, so a caller may change it without affecting any other
	// caller.
	return new int[] { POS, MINPOS, MAXPOS, INITPOS, P0POS, MAXSPD,
	ACCEL, DECEL, INVERT, PINNED, POWER, ABSI };
    }
    public static int getCount() { return NUM_PROPS; }

    public static String getName(int prop) {
	// The valid range is 0 to NUM_PROPS - 1: getName(11) returns "absi", while getName(12) or
	// getName(-1) throws IllegalArgumentException.
	if (prop >= 0 && prop < NUM_PROPS) {
	    return PropNames[prop];
	} else {
	    throw
		new IllegalArgumentException(
		    "Invalid Servo Property: " + prop);
	}
    }
}
