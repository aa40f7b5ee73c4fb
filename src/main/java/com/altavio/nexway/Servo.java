package com.altavio.nexway;

public interface Servo {
    // -----------------------------
    // Public methods

    public boolean getDecelTracksAccel();
    public int getId();

    /** An integer that increments every time any one of the property
     values of the servo change. */
    public int getMod();
    public Pod getPod();
    public int getPort();

    /** An integer value that increments every time the value of the property
     * identified by the argument supplied change. */
    public int getPropertyMod(int servoProp);
    public int getPropertyValue(int propId);
    public boolean isAbsiEnabled();
    public boolean isConstProperty(int propId);
}
