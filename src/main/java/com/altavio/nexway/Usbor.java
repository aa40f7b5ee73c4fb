/*
 * Interface for an object that reports identity strings, a firmware version, its pods (by id, as
 * an array and as a count), two heartbeat intervals and its owning NexusConnection, with two
 * setters that take interval values.
 */
package com.altavio.nexway;

public interface Usbor {
    // -----------------------------
    // Public methods

    public int getConfigId();
    public String getConfigName();
    public String getName();
    public String getFirmwareVersion();
    public Pod getPod(int podId);
    public int getPodCount();
    public Pod[] getPods();
    public NexusConnection getNexusConnection();
    public int getPropertyHeartbeatInterval();
    public String getRepName();
    public String getRepLocation();
    public int getRepResponseTimeMs();
    public int getSensorHeartbeatInterval();
    public String getSerialNumber();
    public boolean isGhost();
    public void setPhbInterval(int interval);
    public void setShbInterval(int interval);
}
