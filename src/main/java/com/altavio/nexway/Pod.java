package com.altavio.nexway;

import com.altavio.RbxGhostException;
import com.altavio.nexway.event.PodEventGen;

import java.io.FileNotFoundException;
import java.io.IOException;

/******************************************************************************
 * A pod
 */
public interface Pod
{
// -----------------------
// Other Methods
//
    public int assignMainScript(String scriptText, String scriptName)
        throws RbxGhostException;
    /**
     * Reads a script file and assigns it the Pod. Needs a path to the script.
     */
    public int assignMainScriptFromFile(String fileName)
            throws RbxGhostException, FileNotFoundException, IOException;

    /**
     * Returns an {@link com.altavio.nexway.PodShoppingList} object that may be used
     * to make a shopping list (ie. specify Pod resources that should be reserved).
     */
    public PodShoppingList createShoppingList();

    /**
     *  Gets the Pod's action id.
     *
     *  @return An id corresponding to the Pod's action. See the {@link com.altavio.nexway.PodAction} class.
     */
    public int getAction();

    /**
     * Returns an event source tied to this Pod.
     */
    public PodEventGen getDefaultPodEventGen();


    /**
     * Selects a single Digout by index. getDigoutCount() reports how many exist.
     */
    public Digout getDigout(int digIndex);

    /**
     *  Gets the number of Digout resources available on this Pod.
     *
     *  @return Number of Digouts resources contained on this Pod.
     */
    public int getDigoutCount();

    /**
     *  Gets all the available Digout resources.
     */
    public Digout[] getDigouts();

    /**
     *  Gets this Pod's unique identifier.
     *
     *  @return An id that uniquely identifies this pod among the pods reported by this Usbor.
     */
    public int getId();

    /**
     *  Gets the human readable name for this Pod.
     *
     *  @return This Pod's name. Not unique.
     */
    public String getName();

    /**
     *  Gets the global default number of heartbeat ticks between Pod
     *  property messages.
     *
     *  @return Number of heartbeat ticks between messages for the given
     *  pod property message type.
     */
    public int getPropertyHeartbeatTick();

    /**
     *  Gets the global scripting info, using the given buffer.
     *
     *  @see #getScriptingInfo()
     */
    public ScriptingInfo getScriptingInfo(ScriptingInfo buf);

    /**
     *  Gets the global scripting info.
     *
     *  @return Returns ScriptingInfo wrapper object, or null if error.
     *  @see #getScriptingInfo(ScriptingInfo)
     */
    public ScriptingInfo getScriptingInfo();

    /**
     *  Gets the modification count for the collective Pod scripting
     *  resources possessed by this Pod.  This number increments every
     *  time any of this Pod's scripting resources change its state
     *  or data. This includes receiving a push value from the Nexus, or
     *  from a script running on this Pod.
     *
     *  @return Current modification state of the collective scripting
     *  resources used by this Pod.
     */
    public int getScriptingMod();

    /**
     * Selects a single Sensor by index. getSensorCount() reports how many exist.
     */
    public Sensor getSensor(int sensIndex);

    /**
     *  Gets the number of Sensor resources available on this Pod.
     *
     *  @return Number of Sensors resources contained on this Pod.
     */
    public int getSensorCount();

    /**
     *  Gets the global default number of heartbeat ticks between Sensor
     *  messages.
     *
     *  @return Number of heartbeat ticks between messages for all Sensors.
     */
    public int getSensorHeartbeatTick();

    /**
     *  Gets all Sensor resources available on this Pod.
     *
     *  @return All available Sensors.
     */
    public Sensor[] getSensors();

    /**
     * Selects a single Servo by index. getServoCount() reports how many exist.
     */
    public Servo getServo(int servoIndex);

    /**
     *  Gets the number of Servo resources available on this Pod.
     *
     *  @return Number of Servos resources contained on this Pod.
     */
    public int getServoCount();

    /**
     *  Gets all Servo resources available on this Pod.
     *
     *  @return All available Servos.
     */
    public Servo[] getServos();

    /**
     * Gets the Usbor object that contains this Pod 
     * @see Usbor#getPod
     * @see Usbor#getPodByName
     */
    public Usbor getUsbor();

    /**
     * Many commands on this interface declare RbxGhostException, which is the case to check this
     * flag against.
     */
    public boolean isGhost();

    public boolean isPaused();

    /**
     * Takes a pcId. The run and assign methods on this interface return int values.
     */
    public boolean isPodCmdFinished(int pcId);

    public boolean isPodCmdStarted(int pcId);

    /**
     * Paired with unpause(). isPaused() reports the current state.
     */
    public void pause()
            throws RbxGhostException;

    /**
     * Turns power to all Servos on this Pod on or off.
     */
    public void powerAllServos(boolean powerOn)
            throws RbxGhostException;

    /**
     * Runs numLines lines of the main script beginning at startLine.
     */
    public int runMainLines(int startLine, int numLines)
            throws RbxGhostException;

    public int runMainMacro(String macroName, int macroParam)
            throws RbxGhostException;

    public int runQuickScript(String scriptText, String scriptName)
            throws RbxGhostException;

    /**
     * Same as the two-argument form but without a script name.
     */
    public int runQuickScript(String scriptText)
            throws RbxGhostException;

    public void runTeachCommand(String teachCommand)
            throws RbxGhostException;

    public void stopScript()
            throws RbxGhostException;

    public void unpause()
            throws RbxGhostException;
}
