package com.altavio.nexway;

import com.altavio.RbxGhostException;
import com.altavio.internal.Log;
import com.altavio.internal.ParseError;
import com.altavio.internal.RbxFileNotFoundException;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxRuntimeException;
import com.altavio.internal.Sync_cp;
import com.altavio.internal.UsborException;
import com.altavio.internal.xml.XmlLits;
import com.altavio.internal.xml.XmlMsgBuilder;
import com.altavio.nexway.event.PodEventGen;

/**
* PodImage represents a Altavio Pod connected to a Usbor.
*
* @see		com.altavio.nexway
*/
class PodImage
    implements Pod
    {
     /*
     * Lock for mutable pod data (updated by identifyComplete()).  Only 
     * synchronize this monitor on I/O or task delivery threads.
     */
    final Object mutableDataLock = new Object();
    
     /*
     * Lock for mutable servo property and digout data.  Only synchronize this 
     * monitor on I/O or task delivery threads
     */
    final Object outputsLock = new Object();
    
     /*
     * Lock for mutable sensor data.  Only synchronize this 
     * monitor on I/O or task delivery threads.
     */
    final Object sensorsLock = new Object();
    
     /*
     * Lock for mutable scripting data.  Only synchronize this monitor on I/O or 
     * task delivery threads.
     */
    final Sync_cp scriptingLock = new Sync_cp();
    
     /*  
      * Current pod heartbeat tick.
      */
    private int phbTick = 1;
    
     /*  
      * Current sensor heartbeat tick.
      */
    private int shbTick = 1;
    
     /*
     * counter used by disparate threads to identify monitored changes to this 
     * pod's scripting.
     */
    private int scriptingMod = 1;
    
     /*
     * Modifier for action
     */
    private int actionMod = 1;
    
     /*
     * modifier for digouts
     */
    private int digUpdateMod = 1;
    
     /*
     * modifier for sensors
     */
    private int snsUpdateMod = 1;
    
     /*
     * Modifier for rare updates to servo properties, that is all properties
     * except SERVO_POS
     */
    private int rareSrvPropUpdateMod = 1;
    
     /*
     * Current action
     */
    private int action;
    
     /*
     * Wait and pause modifiers
     */
    private int waitMod, pauseMod = 1;
    
     /*
     * Current wait count
     */
    private int waitCount;
    
     /*
     * Scripting errors
     */
    private int errScriptMod = 1, errStartPos, errEndPos, errLine, errColumn;
    /**
     * Errors start as NO_ERROR with empty strings, so a checklist filled before any error sees
     * no-error values.
     */
    private int errCode = ParseError.NO_ERROR.getErrorCode(), errMod = 1, errPodCmdSeq;
    private String errToken = "", errDescrip = "", errPodCmdRep = "";
    private boolean errQuick;
    
     /*
     * Counter for giving each script operation a unique sequence number.
     */
    private int nextSeq = 1;
    
     /*
     * Sequence number of the most recently received pod command finish event
     * having sourced from our thread rep.
     */
    private int myLastFinishSeq;
    
     /*
     * Sequence number of the most recently received pod command start event
     * having sourced from our thread rep.
     */
    private int myLastStartSeq;
    
     /*
     * Current pod command
     */
    private int podCmdStartSeq, podCmdFinishSeq;
    /**
     * These start as "", so the equals comparisons on them never dereference null.
     */
    private String podCmdStartRep = "", podCmdFinishRep = "";
    
     /*
     * Modifier for current podcommand
     */
    private int podCmdMod = 1;
    
     /*
     * Main script and quick script
     */
    private String mainScript = "";
    private int mainScriptSeq;
    private String mainScriptName = "";
    private String mainScriptRep = "";
    private int mainScriptMod;
    
    private String quickScript = "";
    private int quickScriptSeq;
    private String quickScriptName = "";
    private String quickScriptRep = "";
    private int quickScriptMod;
    
     /*
     * Current position data.
     */
    private boolean currCmdQuick;
    private int currCmdScriptMod = 1, currCmdStartPos, currCmdEndPos;
    private int currCmdLine, currCmdColumn;
    private int currCmdSeq;
    private int currCmdMod = 1;
    private String currCmdRep = "";
    
     /*
     * True if the pod is paused, false otherwise.
     */
    private boolean paused;
    
     /*
     * Pod identification data.  These are are set at creation time and never 
     * modified afterward.  Access to them is therefore not synchronized in any
     * way.
     */
    private final int id;
    private final int handle;
    private final String name;
    private final UsborImage usbor;
    private final ServoImage[] servos;
    private final DigoutImage[] digouts;
    private final SensorImage[] sensors;
    
     /*
     * These are task messages which are useful for several method calls.  Since
     * these messages are immutable, we build them once at creation time and 
     * re-use them.
     */
    private final XmlMsgBuilder pauseTask, unpauseTask, stopTask;
    
     /*
     * Default pod event generator
     * 
     * Access must be synchronized on mutableDataLock.
     */
    private PodEventGen defaultPeg;
    
     /*
     * Task message builder
     * 
     * Access must be synchronized on itself.
     */
    private final XmlMsgBuilder msgBuilder;
    
    
    
     /**
     * Pod image constructor.
     *
     * @param   parentUsbor     pod's parent usbor.
     * @param   podId           pod ID slot.
     * @param   podName         pod name
     * @param   numServos       number of servos in this pod.
     * @param   numDigouts      number of digouts in this pod.
     * @param   numSensors      number of sensors in this pod.
     */
    PodImage(
        UsborImage parentUsbor, int podId, String podName,
        int numServos, int numDigouts, int numSensors)
        {
        msgBuilder = new XmlMsgBuilder();
        
        usbor = parentUsbor;
    
        id = podId;
        name = podName;

        // Each slot stays null until add() fills it, so getServo, getDigout and getSensor return
        // null for an unfilled ID.
        servos = new ServoImage[numServos];
        digouts = new DigoutImage[numDigouts];
        sensors = new SensorImage[numSensors];

        // The stop, pause and unpause tasks depend only on podId. They are built once as trimmed
        // copies and sent without taking the msgBuilder monitor.
        stopTask = new XmlMsgBuilder()
            .beginOpenElem(XmlLits.TAG_stop)
            .attrInt(XmlLits.ATTR_podId, podId)
            .endEmptyElem()
            .getTrimmedCopy();

        pauseTask = new XmlMsgBuilder()
            .beginOpenElem(XmlLits.TAG_pause)
            .attrInt(XmlLits.ATTR_podId, podId)
            .endEmptyElem()
            .getTrimmedCopy();

        unpauseTask = new XmlMsgBuilder()
            .beginOpenElem(XmlLits.TAG_unpause)
            .attrInt(XmlLits.ATTR_podId, podId)
            .endEmptyElem()
            .getTrimmedCopy();

        // The handle is drawn once per pod and never changes afterward.
        handle = Nexway.generateHandle();
        }
    
    
    
     /**
     * Add the given sensor to the PodImage.  
     *
     * @param   sns     sensor to add.
     *
     * @return  nothing.
     *
     * @exception   RbxRuntimeException
     *      if sensor ID is out of range.
     */
    void add(SensorImage sns) {
        int id = sns.getId();

        if ((id < 1) || (id > sensors.length)) {
            throw new RbxRuntimeException("Sensor Id out of range. " + id);
        }
                
        // IDs are 1-based and stored at id - 1. Adding a second sensor with the same ID replaces
        // the first.
        sensors[id - 1] = sns;
    }
    
     /**
     * Add the given digout to the PodImage.  
     *
     * @param   dig     Digout to add.
     *
     * @return  nothing.
     *
     * @exception   RbxRuntimeException
     *      if digout ID is out of range.
     */
    void add(DigoutImage dig) {
        int id = dig.getId();

        if ((id < 1) || (id > digouts.length)) {
            throw new RbxRuntimeException("Digout Id out of range. " + id);
        }

        // IDs are 1-based and stored at id - 1. Adding a second digout with the same ID replaces
        // the first.
        digouts[id - 1] = dig;
    }
    
     /**
     * Add the given servo to the PodImage.  
     *
     * @param   srv     servo to add.
     *
     * @return  nothing.
     *
     * @exception   RbxRuntimeException
     *      if servo ID is out of range.
     */
    void add(ServoImage srv) {
        int id = srv.getId();

        if ((id < 1) || (id > servos.length)) {
            throw new RbxRuntimeException("Servo Id out of range. " + id);
        }
                
        // IDs are 1-based and stored at id - 1. Adding a second servo with the same ID replaces
        // the first.
        servos[id - 1] = srv;
    }
    
     /**
     * Assign a main script.  
     *
     * @param   script      mainscript text.
     * @param   scriptName  script name to associate with the script.
     *
     * @return  sequence number assigned to this request.
     *
     * @exception   RbxGhostException   
     *      if the usbor to which this pod belongs is not attached.
     */
    public int assignMainScript(String script, String scriptName)
        throws RbxGhostException
        {
        // The ghost check comes first, so a refused request consumes no sequence number.
        if (isGhost()) {
            throw new RbxGhostException();
        }
        int seq;
        
        // A null script or name is sent as an empty string.
        if (script == null) {
            script = "";
        }
        
        if (scriptName == null) {
            scriptName = "";
        }
        
        // The sequence number is drawn and the task sent under one monitor. Tasks therefore reach
        // sendTaskNoWait in sequence order, and no other thread clears the shared msgBuilder
        // mid-build.
        synchronized (msgBuilder) {
            seq = getNextSeq();
            
            usbor.sendTaskNoWait(msgBuilder.clear()
                .beginOpenElem(XmlLits.TAG_assignMainScript)
                .attrInt(XmlLits.ATTR_podId, id)
                .attrInt(XmlLits.ATTR_seq, seq)
                .attrStr(XmlLits.ATTR_scriptName, scriptName)
                .endOpenElem()
                .pcData(script)
                .closeElem(XmlLits.TAG_assignMainScript));
        } 
        
        // The task is queued without waiting. Pass the returned number to isPodCmdStarted or
        // isPodCmdFinished to follow it.
        return seq;
        }

     /**
     * Assign a main script from a file.  
     *
     * @param   fileName    file to read the script text from.
     *
     * @return  sequence number assigned to this request.
     *
     * @exception   RbxFileNotFoundException   
     *      if the file cannot be found.
     *
     * @exception   RbxIOException
     *      if an I/O error occurs reading from the file.
     *
     * @exception   RbxGhostException
     *      if the usbor to which this pod belongs is not attached.
     */
    public int assignMainScriptFromFile(String fileName)
        throws RbxFileNotFoundException, RbxIOException, RbxGhostException
        {
        PodScript ps = PodScript.readPodScript(fileName);
        return assignMainScript(ps.getText(), ps.getName());
        }
    
     /**
     * Build refresh task.
     *
     * @return  task message.
     */
    private XmlMsgBuilder buildRefreshTask() {
        // A fresh builder on each call lets refresh and refreshAndWait run without the msgBuilder
        // monitor.
        return (new XmlMsgBuilder()
            .beginOpenElem(XmlLits.TAG_refreshPod)
            .attrInt(XmlLits.ATTR_podId, id)
            .endEmptyElem());
    }

    /**
     * bump whatever is needed for scripting modifier change
     *
     * @return nothing.
     */
    private void bumpScriptingMod()
        {
        //
        // increment scripting modifier, avoiding zero
        //
        if (++scriptingMod == 0) {
            // Zero is skipped, so once this counter wraps it never returns to zero.
            scriptingMod = 1;
        }
        }
    
     /**
     * Create a shopping list with this pod as the owner.   Calls to this
     * method are equivalent to <code>new PodShoppingList(pod)</code>.  
     *
     * @param   nothing.
     *
     * @return  a new <code>PodShoppingList</code> object.
     */
    public PodShoppingList createShoppingList() {
        return (new PodShoppingList(this));
    }
    
    /**
     * Update the given scripting info with this pod's changed scripting data.
     *
     * @param   si      scripting info to update.
     */
    void fillChecklist(ScriptingInfo si)
        {
        // Lock order is the checklist first, then scriptingLock. getScriptingInfo already holds
        // the checklist monitor and re-enters it here. Taking the two in the opposite order
        // elsewhere could deadlock.
        synchronized(si) {
            synchronized(scriptingLock) {

                // Dirty flags are cleared before the early return. A fill that finds nothing new
                // therefore reports no group as changed, instead of keeping the flags from the
                // previous fill.
                si.clearAllDirty();

                // if scriptingMod are the same don't do anything
                if(si.scriptingMod == scriptingMod) {
                    return;
                }

                // Every update path ends in bumpScriptingMod, so an equal scriptingMod means
                // nothing below has changed since this checklist was last filled. Past that point,
                // each group is copied only when its own modifier differs from the checklist's
                // copy.
                si.updateScriptingMod(scriptingMod);

                if(si.actionMod != actionMod) {
                    si.updateAction(action, actionMod);
                }
                if(si.mainScriptMod != mainScriptMod) {
                    si.updateMainScript(mainScriptName, mainScriptSeq, mainScript, mainScriptRep, mainScriptMod);
                }
                if(si.quickScriptMod != quickScriptMod) {
                    si.updateQuickScript(quickScriptName, quickScriptSeq, quickScript, quickScriptRep, quickScriptMod);
                }
                if(si.currCmdMod != currCmdMod) {
                    si.updateCurrScriptPos(currCmdQuick, currCmdStartPos, currCmdEndPos, currCmdLine, currCmdColumn, currCmdMod);
                    }
                if(si.waitMod != waitMod) {
                    si.updateWait(waitCount, waitMod);
                }
                if(si.pauseMod != pauseMod) {
                    si.updatePause(paused, pauseMod);
                }
                if(si.errMod != errMod) {
                    si.updateError(errQuick, errPodCmdRep, errPodCmdSeq, errScriptMod, errStartPos, errEndPos, errLine, errColumn, errCode, errToken, errDescrip, errMod);
                }
                }
            }
        }
    
    
     /**
     * return sensor info for arrays of info. <br><br>
     *
     * @param   cSens      sensor checklist.
     * @param   cSensM     sensor modifiers.
     * @param   resTbl        Changed sensors are written to this table.
     *
     * @return  number of table slots used.
     */
    int fillChecklist(SensorImage[] cSens, int[] cSensM, int[] resTbl)
        {
        int resTblNdx = 0;
        synchronized (sensorsLock) {
            // The lock is held across the whole loop, so every entry reflects the same sensor
            // update. Each call continues writing at the index the previous one returned, and
            // cSensM is indexed in parallel with cSens.
            for(int i = 0; i < cSens.length; i++) {
                resTblNdx = cSens[i].fillCheckList(cSensM, i, resTbl, resTblNdx);
            }
            }
        return resTblNdx;
        }
    
    
     /**
     * return digout info for arrays of info. <br><br>
     *
     * @param   cDig      digout checklist.
     * @param   cDigM     digout modifiers.
     * @param   resTbl        Changed digouts are written to this table.
     *
     * @return  number of table slots used.
     */
    int fillChecklist(DigoutImage[] cDig, int[] cDigM, int[] resTbl)
        {
        int resTblNdx = 0;
        synchronized (outputsLock) {
            // The lock is held across the whole loop, so all entries reflect one digout update.
            // The write index carries from one call to the next.
            for(int i = 0; i < cDig.length; i++) {
                resTblNdx = cDig[i].fillCheckList(cDigM, i, resTbl, resTblNdx);
            }
            }
        return resTblNdx;
        }

    
     /**
     * return servo data for specific property checklist.<br><br>
     *
     * @param   cServos   servo checklist.
     * @param   cServoNs  specific properties checklist.
     * @param   cServoMs  specific property modifiers checklist.
     * @param   resTbl        Changed properties are written to this table.
     *
     * @return  number of table slots used.
     */
    int fillChecklist(ServoImage[] cServos, int[] cServoNs, 
        int[][] cServoMs, int[] resTbl)
        {
        int resTblNdx = 0;
        synchronized (outputsLock) {
            // The lock is held across the whole loop, so all entries reflect one property update.
            // cServoMs[i] belongs to cServos[i], and the write index carries from one call to the
            // next.
            for(int i = 0; i < cServos.length; i++) {
                resTblNdx = cServos[i].fillCheckList(cServoNs, cServoMs[i], resTbl, resTblNdx);
            }
            }
        return resTblNdx;
        }
    
     /**
     * return the current action for the pod.
     *
     * @return  action enum for the pod.
     */
    public int getAction() {
        synchronized (scriptingLock) {
            return(action);
        }
        }
    
     /**
     * get a default PodEventGen which monitors all values of this pod.
     * 
     * @return  a <code>PodEventGen</code> for this pod.
     */
    public PodEventGen getDefaultPodEventGen() {
        synchronized (mutableDataLock) {
            return (defaultPeg);
        }
    }
    
     /**
     * Get the specified digital output on the pod.
     *
     * @param   id     ID of the digital output to retrieve [1..getDigoutCount()].
     *
     * @return  the specified digital output.
     *
     * @exception   IndexOutOfBoundsException
     *      if the specified digout is out of range.
     */
    public Digout getDigout(int id)
        throws IndexOutOfBoundsException
        {
        if ((id < 1) || (id > digouts.length)) {
            throw new IndexOutOfBoundsException("Invalid digout ID: " + id);
        }

        return(digouts[id - 1]);
        }


     /**
     * Get the number of digital outputs on this pod.
     *
     * @param   none.
     *
     * @return  number of digital output pins on the pod. 
     */
    public int getDigoutCount() {
        return (digouts.length);
    }
    
     /**
     * get digout update modifier.
     *
     * @param   none.
     *
     * @return  digout update modifier.
     */
    int getDigoutUpdateMod() {
        synchronized (outputsLock) {
            return (digUpdateMod);
        }
        }
    
     
     /**
     * Get all of the digital outputs on the pod.
     *
     * @param   none
     *
     * @return  array of digital output objects.  This array is a copy, so resetting
     *          elements of the array has no affect on the state of the real pod object.
     */
    public Digout[] getDigouts() {
        Digout[] ds = new Digout[digouts.length];
        // Only the array is copied; its elements are the pod's own digout objects.
        System.arraycopy(digouts, 0, ds, 0, digouts.length);  

        return (ds);
    }

     /**
     * get pod handle.
     */
    int getHandle() {
        return(handle);
    }

     /**
     * get pod id.
     */
    public int getId() {
        return(id);
    }

     /**
     * get pod name.
     */
    public String getName() {
        return(name);
    }
    
     /**
     * get the next operation sequence number.
     *
     * @param   none.
     *
     * @return  operation sequence number.
     */
    private int getNextSeq() {
        // Numbers run from 1 up to Integer.MAX_VALUE, wrap through the negatives, and skip zero.
        // When nextSeq has reached 0, this call hands out 1 and moves on to 2, so zero is never
        // issued. Every caller holds the msgBuilder monitor, and that is what keeps two threads
        // from drawing the same number.
        int t = nextSeq++;
        if (t == 0) {
            t = 1;
            nextSeq = 2; 
        }
        return(t);
    }
    
     /**
     * Get the pod's heartbeat tick counter.  This counter increases every time
     * servo property and digout updates are received.
     *
     * @param   nothing
     *
     * @return  heartbeat tick counter.  
     */
    public int getPropertyHeartbeatTick() {
        synchronized (outputsLock) {
            return (phbTick);
        }
    }
    
     /**
     * get rare servo prop update modifier.
     *
     * @param   none.
     *
     * @return  rare servo prop update modifier.
     */
    int getRareServoPropUpdateMod() {
        synchronized (outputsLock) {
            return(rareSrvPropUpdateMod);
        }
        }
    
     /**
     * Get the pod's scripting info .  This info contains mostly scripting
     * related items such as current position, wait and pause counts, and 
     * the outcome of the last pod command.
     * 
     * This call is equivalent to <code>getScriptingInfo(null)</code>
     *
     * @return  an <code>ScriptingInfo</code> object.
     * @see #getScriptingInfo(com.altavio.nexway.ScriptingInfo)
     */
    public ScriptingInfo getScriptingInfo()
        {
        return getScriptingInfo(null);
        }
    
     /**
     * Get the pod's scripting info .  This info contains mostly scripting
     * related items such as current position, wait and pause counts, and 
     * the outcome of the last pod command.
     * 
     * <p>If the <code>reusable</code> argument is non-null, a previously-created
     * <code>ScriptingInfo</code> object is used when returning the result.  If 
     * <code>reusable</code> is null, then a new <code>ScriptingInfo</code> object 
     * is created and returned.</p>
     *
     * @param   reusable    an existing <code>ScriptingInfo</code> object, or null.
     *
     * @return  an <code>ScriptingInfo</code> object.  This will be the same as the
     *          object passed as <code>reusable</code> if <code>reusable</code> is
     *          non-null.
     *          
     * @throws  IllegalArgumentException
     *      if <code>reusable</code> is a read-only (non-updatable) <code>ScriptingInfo</code>
     */
    public ScriptingInfo getScriptingInfo(ScriptingInfo reusable)
        throws IllegalArgumentException {

        if (reusable == null) {
            reusable = new ScriptingInfo();
        }

        synchronized (reusable) {
            // This is checked under the same monitor that fillChecklist takes, so the object is
            // filled in place.
            if (!reusable.isUpdatable()) {
                throw new IllegalArgumentException("The specified " +
                "ScriptingInfo object does not allow updates (read-only).");
            }

            fillChecklist(reusable);

            return (reusable);
        }
    }
    
     /**
     * get top level scripting modifying counter.
     *
     * @return  top level scripting modifier counter.
     */
    public int getScriptingMod() {
        synchronized (scriptingLock) {
            return scriptingMod;
        }
        }

     /**
     * Get the specified sensor on the pod.
     *
     * @param   id     ID of the sensor to retrieve [1..getSensorCount()].
     *
     * @return  the specified sensor.
     *
     * @exception   IndexOutOfBoundsException
     *      if the specified sensor is out of range.
     */
    public Sensor getSensor(int id)
        throws IndexOutOfBoundsException
        {
        if ((id < 1) || (id > sensors.length)) {
            throw new IndexOutOfBoundsException("Invalid sensor ID: " + id);
        }

        return(sensors[id - 1]);
        }

     
     /**
     * Get the number of sensors on this pod.
     *
     * @param   none.
     *
     * @return  number of sensors on the pod. 
     */
    public int getSensorCount() {
        return(sensors.length);
    }

     /**
     * get the pod's sensor heartbeat tick counter.
     *
     * @param   nothing
     *
     * @return  sensor heartbeat tick counter.  
     */
    public int getSensorHeartbeatTick() {
        synchronized (sensorsLock) {
            return(shbTick);
        }
    }
    
     /**
     * get sensor update modifier.
     *
     * @param   none.
     *
     * @return  sensor update modifier.
     */
    int getSensorUpdateMod() {
        synchronized (sensorsLock) {
            return(snsUpdateMod);
        }
        }

     
     /**
     * Get all of the sensors on the pod.
     *
     * @param   none
     *
     * @return  array of sensor objects.  This array is a copy, so resetting
     *          elements of the array has no affect on the state of the real pod object.
     */
    public Sensor[] getSensors() {
        Sensor[] ss = new Sensor[sensors.length];
        System.arraycopy(sensors, 0, ss, 0, sensors.length);  

        return (ss);
    }
    
     /**
     * Get the specified servo on the pod.
     *
     * @param   id     ID of the servo to retrieve [1..getServoCount()].
     *
     * @return  the specified servo.
     *
     * @exception   IndexOutOfBoundsException
     *      if the specified servo is out of range.
     */
    public Servo getServo(int id)
        throws IndexOutOfBoundsException
        {
        if ((id < 1) || (id > servos.length)) {
            throw new IndexOutOfBoundsException("Invalid servo ID: " + id);
        }

        return(servos[id - 1]);
        }

     /**
     * Get the number of servos on this pod.
     *
     * @param   none.
     *
     * @return  number of servos on the pod. 
     */
    public int getServoCount() {
        return(servos.length);
    }

     /**
     * Get all of the servos on the pod.
     *
     * @param   none
     *
     * @return  array of servo objects.  This array is a copy, so resetting
     *          elements of the array has no affect on the state of the real pod object.
     */
    public Servo[] getServos() {
        Servo[] ss = new Servo[servos.length];
        System.arraycopy(servos, 0, ss, 0, servos.length);  

        return (ss);
    }

     /**
     * Returns the Usbor to which this pod is connected.
     *
     * @param   nothing.
     *
     * @return  usbor object.
     */
    public Usbor getUsbor() {
        return(usbor);
    }

     /**
     * called after identify complete.
     */
    void identifyComplete()
        {
        synchronized (mutableDataLock) {
            // The default generator watches every servo, servo property, digout, sensor and the
            // scripting info. Until this runs, getDefaultPodEventGen returns null, and each later
            // call replaces the generator.
            PodShoppingList psl = new PodShoppingList(this);
            psl.addAllServos();
            psl.addAllServoProperties();
            psl.addAllDigouts();
            psl.addAllSensors();
            psl.addScriptingInfo();
            defaultPeg = new PodEventGen(psl);
        }
        }

     /**
     * is this object a ghost?  It is a ghost when the usbor to which it belongs
     * is a ghost.
     *
     * @param   none.
     *
     * @return  true if the parent usbor is a ghost.
     */
    public boolean isGhost() {
        return (usbor.isGhost());
    }

     /**
     * Is this pod in the "paused" state?
     *
     * @param   none
     *
     * @return  true if the pod is paused, false otherwise.
     */
    public boolean isPaused() {
        synchronized (scriptingLock) {
            return (paused);
        }
    }

     /**
     * Helper method to determine whether a pod command sequence number matches
     * one reported by the usbor image (as most recent event).
     *
     * @param   podCmdSeq       sequence number to test.
     * @param   mostRecentMy    most recently reported sequence number.
     * @return  true if podCmdSeq is <= the most recently reported sequence
     *          number (due to modular arithmetic).
     */
    private boolean podCmdEventOccurred(int podCmdSeq, int mostRecentMy) {
        // The subtraction wraps in int arithmetic, so the test still holds across rollover. With
        // podCmdSeq = 2147483647 and mostRecentMy = -2147483648 (the next number issued), the
        // difference wraps to 1 and the event counts as occurred. The result is true when
        // podCmdSeq equals mostRecentMy or lies up to 2^31 - 1 issues behind it. A number further
        // back reads as not yet occurred.
        return( (mostRecentMy - podCmdSeq) >= 0 );
        }

     /**
     * Has the pod command associated with the specified sequence number been 
     * finished yet?  Comparisons such as these are not as simple as testing <code>
     * seq1 > seq2</code>, as sequence numbers are eventually rolled over to 1.  Hence
     * comparisons involving sequence numbers must use modular arithmetic to yeild 
     * the proper result.
     * 
     * @param podCmdSeq     sequence number to test.
     * @return              true if the requested podcommand sequence has already
     *                      been finished, false otherwise.
     */
    public boolean isPodCmdFinished(int podCmdSeq) {
        int mostRecentMy;

        synchronized (scriptingLock) {
            // Only the read is locked; the comparison runs on the local copy.
            mostRecentMy = myLastFinishSeq;
        }

        return (podCmdEventOccurred(podCmdSeq, mostRecentMy));
    }

     /**
     * Has the pod command associated with the specified sequence number been 
     * started?  Comparisons such as these are not as simple as testing <code>
     * seq1 > seq2</code>, as sequence numbers are eventually rolled over to 1.  Hence
     * comparisons involving sequence numbers must use modular arithmetic to yeild the 
     * proper result.
     * 
     * @param podCmdSeq     sequence number to test.
     * @return              true if the requested podcommand sequence has already
     *                      been started, false otherwise.
     */
    public boolean isPodCmdStarted(int podCmdSeq) {
        int mostRecentMy;

        synchronized (scriptingLock) {
            mostRecentMy = myLastStartSeq;
        }

        return (podCmdEventOccurred(podCmdSeq, mostRecentMy));
    }

     /**
     * Pause the pod.
     *
     * @param   nothing.
     *
     * @return  nothing.
     *
     * @exception   RbxGhostException   
     *      if the usbor to which this pod belongs is not attached.
     */
    public void pause()
        throws RbxGhostException
        {
        if (isGhost()) {
            throw new RbxGhostException();
        }
        
        // This sends the prebuilt task, so no msgBuilder monitor is taken.
        usbor.sendTaskNoWait(pauseTask);
        }

     /**
     * Turn power to all servos of the pod on or off.
     *
     * @param   powerOn     true to power on, false to power off.
     */
    public void powerAllServos(boolean powerOn)
        {
        // This builds its own builder, so it needs no msgBuilder monitor.
        XmlMsgBuilder tsk = (new XmlMsgBuilder()).beginOpenElem(XmlLits.TAG_powerServos)
                    .attrInt(XmlLits.ATTR_podId, id)
                    .attrStr(XmlLits.ATTR_value, powerOn ? "on" : "off")
                    .endEmptyElem();
        usbor.sendTaskNoWait(tsk);
        }

     /**
     * refresh pod info.
     *
     * @param   nothing.
     *
     * @return  nothing.
     */
    void refresh() {
        usbor.sendTaskNoWait(buildRefreshTask());
    }

     /**
     * refresh pod info and wait for the task to succeed.
     *
     * @param   nothing.
     *
     * @return  nothing
     *
     * @exception   UsborException
     *      if something goes wrong at the usbor interface level.
     *
     * @exception   InterruptedException    
     *      if interrupted while waiting.
     */
    void refreshAndWait()
        throws UsborException, InterruptedException {
        // This blocks until the usbor reports success. An interruption surfaces as
        // InterruptedException.
        usbor.sendTaskDemandSuccess(buildRefreshTask());
        }
    
     /**
     * run the main script or a portion of it (that is, one or more lines)
     * 
     * @param   startLine   first line of main script to run.
     * @param   endLine     last line of main script to run, inclusive.
     * 
     * @return              sequence number assigned to this request.
     *
     * @exception   RbxGhostException
     *      if the usbor to which this pod belongs is not attached.
     */
    public int runMainLines(int startLine, int endLine)
        throws RbxGhostException
        {
        if (isGhost()) {
            throw new RbxGhostException();
        }
        int seq;
        
        synchronized (msgBuilder) {
            seq = getNextSeq();
            
            usbor.sendTaskNoWait(msgBuilder.clear()
                .beginOpenElem(XmlLits.TAG_runMainLines)
                .attrInt(XmlLits.ATTR_podId, id)
                .attrInt(XmlLits.ATTR_seq, seq)
                .attrInt(XmlLits.ATTR_startLine, startLine)
                .attrInt(XmlLits.ATTR_endLine, endLine)
                .endEmptyElem());
        } 
        
        return seq;
        }
    
     /**
     * run a macro in the main script
     *
     * @param   macroName       name of macro to execute.   
     * @param   suggestedIter   desired number of iterations.
     *
     * @return                  sequence number assigned to this request.
     *
     * @exception   RbxGhostException
     *      if the usbor to which this pod belongs is not attached.
     */
    public int runMainMacro(String macroName, int suggestedIter)
        throws RbxGhostException
        {
        if (isGhost()) {
            throw new RbxGhostException();
        }
        int seq;
        
        synchronized (msgBuilder) {
            seq = getNextSeq();
            
            usbor.sendTaskNoWait(msgBuilder.clear()
                .beginOpenElem(XmlLits.TAG_runMainMacro)
                .attrInt(XmlLits.ATTR_podId, id)
                .attrInt(XmlLits.ATTR_seq, seq)
                .attrStr(XmlLits.ATTR_macroName, macroName)
                .attrInt(XmlLits.ATTR_macroIter, suggestedIter)
                .endEmptyElem());
        } 
        
        return seq;
        }

     /**
     * run the specified quick script.  This method is equivalent
     * to <code>runQuickScript(quickScript, "")</code>
     *
     * @param   quickScript     quickscript to run.
     *
     * @return                  sequence number assigned to the requested command.
     *
     * @exception   RbxGhostException
     *      if the usbor to which this pod belongs is not attached.
     * @see #runQuickScript(java.lang.String, java.lang.String)
     */
    public int runQuickScript(String quickScript)
        throws RbxGhostException
        {
        return runQuickScript(quickScript, "");
        }
    
     /**
     * run the specified quick script.
     *
     * @param   quickScript     quickscript to run.
     * @param   scriptName      header to associate with the script (for
     *                          reference only)
     *
     * @return                  sequence number assigned to the requested command.
     *
     * @exception   RbxGhostException
     *      if the usbor to which this pod belongs is not attached.
     */
    public int runQuickScript(String quickScript, String scriptName)
        throws RbxGhostException
        {
        if (isGhost()) {
            throw new RbxGhostException();
        }
        int seq;
        
        // A null name is sent as an empty string.
        if (scriptName == null) {
            scriptName = "";
        }
        
        synchronized (msgBuilder) {
            seq = getNextSeq();
            
            usbor.sendTaskNoWait(msgBuilder.clear()
                .beginOpenElem(XmlLits.TAG_runQuickScript)
                .attrInt(XmlLits.ATTR_podId, id)
                .attrInt(XmlLits.ATTR_seq, seq)
                .attrStr(XmlLits.ATTR_scriptName, scriptName)
                .endOpenElem()
                .pcData(quickScript)
                .closeElem(XmlLits.TAG_runQuickScript));
        } 
        
        return seq;
        }

     /**
     * run the specified teach command.
     *
     * @param   teachCommand    teach command to run.
     *
     * @return  nothing.
     *
     * @exception   RbxGhostException
     *      if the usbor to which this pod belongs is not attached.
     */
    public void runTeachCommand(String teachCommand)
        throws RbxGhostException
        {
        if (isGhost()) {
            throw new RbxGhostException();
        }
        
        // Teach commands take no sequence number, so isPodCmdStarted and isPodCmdFinished cannot
        // follow them. The monitor is still needed because msgBuilder is shared.
        synchronized (msgBuilder) {
            usbor.sendTaskNoWait(msgBuilder.clear()
                .beginOpenElem(XmlLits.TAG_runTeachCommand)
                .attrInt(XmlLits.ATTR_podId, id)
                .endOpenElem()
                .pcData(teachCommand)
                .closeElem(XmlLits.TAG_runTeachCommand));
        } 
        }

     /**
     * Handle a scripting exception: treat every issued pod command as started
     * and finished, and acknowledge the flush to the usbor.
     *
     * @return  nothing.
     */
    void scriptingExceptionOccurred()
        {
        synchronized (msgBuilder) {
            // This is read under msgBuilder, so no number can be issued between this read and the
            // assignments below. Every number issued so far then counts as both started and
            // finished.
            int lastIssuedSeq = nextSeq - 1;

            // sequence number zero is never issued
            if (lastIssuedSeq == 0) {
                // In the issuing order, the number before 1 is -1, because the cycle goes ..., -2,
                // -1, 1, 2. With nextSeq at 1 this yields -1, so isPodCmdStarted(-1) reports true
                // while isPodCmdStarted(1) still reports false.
                lastIssuedSeq--;
            }

            // Both marks move together, so isPodCmdStarted and isPodCmdFinished return true for
            // every outstanding request. The ackFlush task is sent only after both are set.
            myLastStartSeq = lastIssuedSeq;
            myLastFinishSeq = lastIssuedSeq;

            usbor.sendTaskNoWait(msgBuilder.clear()
                .beginOpenElem(XmlLits.TAG_ackFlush)
                .attrInt(XmlLits.ATTR_podId, id)
                .endEmptyElem());
        }
        }
    
     /**
     * stop the current program on the pod.
     *
     * @param   nothing.
     *
     * @return  nothing.
     *
     * @exception   RbxGhostException   
     *      if the usbor to which this pod belongs is not attached.
     */
    public void stopScript()
        throws RbxGhostException
        {
        if (isGhost()) {
            throw new RbxGhostException();
        }
        
        usbor.sendTaskNoWait(stopTask);
        }

     /**
     * get name of pod.
     *
     * @param   nothing.
     *
     * @return  name of the pod.
     */
    public String toString() {
        return name;
    }

     /**
     * Unpause the pod.
     *
     * @param   nothing.
     *
     * @return  nothing.
     *
     * @exception   RbxGhostException   
     *      if the usbor to which this pod belongs is not attached.
     */
    public void unpause() 
        throws RbxGhostException
        {
        if (isGhost()) {
            throw new RbxGhostException();
        }

        usbor.sendTaskNoWait(unpauseTask);
        }
    
     /**
     * update pod action
     *
     * @param   newAction       new action for the pod.
     *
     * @return  none.
     */
    void updateAction(int newAction) {
        // Setting the same action again bumps nothing. actionMod skips zero on wrap.
        if (newAction != action) {
            action = newAction;
            if (++actionMod == 0) {
                actionMod = 1;
            }

            bumpScriptingMod();
        }
    }
    
     /**
     * Update the current command position.
     *
     * @param   quick           is this a quickscript?
     * @param   scriptMod       a modifier given to a script, or 0
     * @param   startPos        char position.
     * @param   endPos          char position of end.
     * @param   line            line number.
     * @param   col             column number.
     *
     * @return  nothing.
     */
    void updateCurrentCmd(boolean quick, int scriptMod, int startPos, 
        int endPos, int line, int col)
        {
        // warn if no pod command appears to be running
        if ((podCmdStartSeq == podCmdFinishSeq) 
            && podCmdStartRep.equals(podCmdFinishRep)
            && podCmdStartRep.equals(usbor.getRepName()))
        {
            // Equal start and finish under our own rep means the last command this rep started has
            // already finished. The message is only logged, and the update below still applies.
            Log.get().debug(this, "updateCurrentCmd", 
                "Unexpected currCmd delivery. No apparent PodCmd is running.");
        }

        // A scriptMod of 0 takes no part in the comparison, so a delivery that omits the modifier
        // is not a change by itself. The position also counts as new once a different pod command
        // has started since it was recorded.
        if ((currCmdStartPos != startPos) || (currCmdEndPos != endPos) ||
            (currCmdLine != line) || (currCmdColumn != col) ||
            ((scriptMod != 0) && (currCmdScriptMod != scriptMod)) ||
            (currCmdQuick != quick) || (currCmdSeq != podCmdStartSeq) || !currCmdRep.equals(podCmdStartRep))
        {
            currCmdQuick = quick;

            // Zero means the sender gave no modifier. The current modifier of the quick or main
            // script is recorded in its place.
            if (scriptMod == 0) {
                currCmdScriptMod = (quick ? quickScriptMod : mainScriptMod);
            } else {
                currCmdScriptMod = scriptMod;
            }

            currCmdStartPos = startPos;
            currCmdEndPos = endPos;
            currCmdLine = line;
            currCmdColumn = col;
            // This ties the recorded position to the pod command last reported started, by both
            // sequence and rep.
            currCmdSeq = podCmdStartSeq;
            currCmdRep = podCmdStartRep;
            if (++currCmdMod == 0) {
                currCmdMod = 1;
            }

            bumpScriptingMod();
        }
    }
    
     /**
     * Update the main script.
     *
     * @param   scriptName      script name.
     * @param   scriptSeq       sequence number.
     * @param   scriptRep       thread rep name.
     * @param   scriptMod       script modifier.
     * @param   scriptText      script text, or null for an empty script.
     *
     * @return  none.
     */
    void updateMainScript(String scriptName, int scriptSeq, 
        String scriptRep, int scriptMod, String scriptText)
        {
        // The change test is keyed on the modifier only. A delivery with the same modifier is
        // ignored even if its text differs. A null name or text is stored as "".
        if (mainScriptMod != scriptMod) {
            mainScriptName = (scriptName == null) ? "" : scriptName;
            mainScriptSeq = scriptSeq;
            mainScript = (scriptText == null) ? "" : scriptText;
            mainScriptRep = scriptRep;
            mainScriptMod = scriptMod;

            bumpScriptingMod();
        }
    }

     /**
     * update pause status.
     *
     * @param   newPaused       true if the pod is paused.
     *
     * @return  none.
     */
    void updatePause(boolean newPaused) {
        synchronized (scriptingLock) {
            // Setting the same state again bumps nothing. pauseMod skips zero on wrap.
            if (newPaused != paused) {
                paused = newPaused;
                if (++pauseMod == 0) {
                    pauseMod = 1;
                }

                bumpScriptingMod();
            }
        }
    }

     /**
     * Update the info about current pod command finish.  Sets the PodCmdStart and
     * PodCmdFinish variables simultaneously.
     * 
     * @param   repName     ID of the thread responsible for the finished pod command.
     * @param   usborPcSeq  sequence of pod command just finished.
     *
     * @return  none.
     */
    void updatePodCmdFinish(String repName, int usborPcSeq) {
        // A null rep becomes "", so the rep fields are never null and the equals calls here and in
        // updateCurrentCmd cannot throw.
        if (repName == null) {
            repName = "";
        }
        
        // A repeated delivery with the same sequence and rep changes nothing and bumps no
        // modifier.
        if ((podCmdFinishSeq != usborPcSeq) || 
            !podCmdFinishRep.equals(repName)) 
        {
            // The start fields are overwritten with the finished command, so after a finish, start
            // and finish match. updateCurrentCmd and updateScriptingError read that match as no
            // command running.
            podCmdFinishSeq = usborPcSeq;
            podCmdFinishRep = repName;
            podCmdStartSeq = usborPcSeq;
            podCmdStartRep = repName;

            // Only events from this usbor's own rep advance myLastFinishSeq. Commands from other
            // reps change the current pod command but not what isPodCmdFinished reports.
            if (usbor.getRepName().equals(repName)) {
                myLastFinishSeq = usborPcSeq;
            }

            if (++podCmdMod == 0) {
                podCmdMod = 1;
            }

            bumpScriptingMod();
        }
    }

     /**
     * Update the info about current pod command start.
     * 
     * @param   repName     ID of the thread responsible for the started pod command.
     * @param   usborPcSeq  sequence of pod command just started.
     *
     * @return  none.
     */
    void updatePodCmdStart(String repName, int usborPcSeq) {
        if (repName == null) {
            repName = "";
        }
        
        if ((podCmdStartSeq != usborPcSeq) || 
            !podCmdStartRep.equals(repName)) {
            podCmdStartSeq = usborPcSeq;
            podCmdStartRep = repName;
            
            // Only events from this usbor's own rep advance myLastStartSeq. Commands from other
            // reps leave isPodCmdStarted unchanged.
            if (usbor.getRepName().equals(repName)) {
                myLastStartSeq = usborPcSeq;
            }

            if (++podCmdMod == 0) {
                podCmdMod = 1;
            }

            bumpScriptingMod();
        }
    }

     /**
     * Update servo property and digout values.
     * 
     * @param   servChanges     Changed servo props.  Three numbers are given for each
     *                          servo prop that *may* have changed: servo ID, property
     *                          index, and property value.
     * @param   numSrv          The number of used elements of the servChanges array
     * @param   digChanges      Changed digouts.  Two numbers are given for each digout:
     *                          digout ID, value.
     * @param   numDig          The number of used elements of the digChanges array
     * @param   absiStamp       An estimate of the usbor real-time clock's notion of now
     *
     */
    void updateProps(int[] servChanges, int numSrv, int[] digChanges, int numDig, int absiStamp) {
        synchronized (outputsLock) {
            int i;
            boolean rarePropChanged = false;

            // servChanges holds flat (ID, property, value) triples, and numSrv counts ints, not
            // entries. Two changed properties give numSrv = 6, so numSrv must be a multiple of
            // three. Servo IDs are 1-based, as in add().
            for (i = 0; (i < numSrv);) {
                int id     = servChanges[i++];
                int propId = servChanges[i++];
                int val    = servChanges[i++];

                // absi (property index 11) is updated separately from the other properties
                if (propId == ServoProperty.ABSI) {
                    // Absi changes carry absiStamp and never count toward rareSrvPropUpdateMod.
                    servos[id - 1].updateAbsi(val, absiStamp);

                } else {
                    boolean changed = servos[id - 1].updatePropertyValue(propId, val);

                    // property index 0 is the servo position, which is not a rare property
                    if (propId != ServoProperty.POS) {
                        rarePropChanged |= changed;
                    }
                }
            }

            // rareSrvPropUpdateMod moves at most once per call, however many properties changed,
            // and skips zero on wrap. A call that changes only positions or absi leaves it alone.
            if (rarePropChanged) {
                if (++rareSrvPropUpdateMod == 0) rareSrvPropUpdateMod = 1;
            }

            boolean digChanged = false;

            // digChanges holds flat (ID, value) pairs, and numDig counts ints: three digouts give
            // numDig = 6. IDs are 1-based.
            for (i = 0; i < numDig; ) {
                int digId = digChanges[i++];
                int val = digChanges[i++];

                digChanged |= digouts[digId - 1].updateValue(val);
            }

            if (digChanged) {
                if (++digUpdateMod == 0) digUpdateMod = 1;
            }

            // phbTick advances on every call, even when no value changed. It marks that updates
            // are arriving, not that anything moved, and it skips zero on wrap.
            if (++phbTick == 0) phbTick = 1;
        }
    }

     /**
     * Update the quick script.
     *
     * @param   scriptName      script name.
     * @param   scriptSeq       sequence number.
     * @param   scriptRep       thread rep name.
     * @param   scriptMod       script modifier.
     * @param   scriptText      script text, or null for an empty script.
     *
     * @return  none.
     */
    void updateQuickScript(String scriptName, int scriptSeq, 
        String scriptRep, int scriptMod, String scriptText)
        {
        // The change test is keyed on the modifier only. A delivery with the same modifier is
        // ignored even if its text differs. A null name or text is stored as "".
        if (quickScriptMod != scriptMod) {
            quickScriptName = (scriptName == null) ? "" : scriptName;
            quickScriptSeq = scriptSeq;
            quickScript = (scriptText == null) ? "" : scriptText;
            quickScriptRep = scriptRep;
            quickScriptMod = scriptMod;

            bumpScriptingMod();
        }
    }

     /**
     * Update the scripting error.
     *
     * @param   isQuick         quick?
     * @param   scriptMod       script mod
     * @param   scriptStart     start pos
     * @param   scriptEnd       end pos
     * @param   errLine         error line
     * @param   errColumn       error column
     * @param   errCode         error code
     * @param   errToken        error token
     * @param   errDescrip      error description
     *
     * @return  none.
     */
    void updateScriptingError(boolean isQuick, int scriptMod, int scriptStart, 
        int scriptEnd, int errLine, int errColumn, int errCode, 
        String errToken, String errDescrip)
        {
        // warn if no pod command appears to be running
        if ((podCmdStartSeq == podCmdFinishSeq) 
            && podCmdStartRep.equals(podCmdFinishRep)
            && podCmdStartRep.equals(usbor.getRepName()))
        {
            Log.get().debug(this, "updateScriptingError", 
                "Unexpected scripting error delivery. No apparent PodCmd is running.");
        }

        // There is no change test here: every delivery bumps errMod, even one identical to the
        // stored error.
        errQuick = isQuick;
        errScriptMod = scriptMod;
        errStartPos = scriptStart;
        errEndPos = scriptEnd;
        this.errLine = errLine;
        this.errColumn = errColumn;
        this.errCode = errCode;
        this.errToken = (errToken == null) ? "" : errToken;
        this.errDescrip = (errDescrip == null) ? "" : errDescrip;
        // The error is attributed to the pod command last reported started.
        errPodCmdSeq = podCmdStartSeq;
        errPodCmdRep = podCmdStartRep;
        if (++errMod == 0) {
            errMod = 1;
        }

        bumpScriptingMod();
    }
    
     /**
     * update sensor values from a table of sensor ID, value pairs.
     *
     * @param   dirtyData   array of sensor ID, value pairs
     * @param   siz         number of used elements of dirtyData
     * @param   absiStamp   usbor time of the update
     *
     * @return  none.
     */
    void updateSensors(int[] dirtyData, int siz, int absiStamp) {
        synchronized (sensorsLock) {
            boolean changed = false;
            int ndx = 0;

            // dirtyData holds flat (ID, value) pairs, and siz counts ints: four sensors give siz =
            // 8, so siz must be even. IDs are 1-based.
            while (ndx < siz) {
                int id = dirtyData[ndx++];
                int value = dirtyData[ndx++];

                changed |= sensors[id - 1].updateValue(value);
            }

            // snsUpdateMod moves once per call if any sensor changed. shbTick below advances on
            // every call, whether or not anything changed.
            if (changed) {
                if (++snsUpdateMod == 0) snsUpdateMod = 1;
            }

            // update sensor hb tick
            if (++shbTick == 0) shbTick = 1;
        }
    }

     /**
     * Update wait count
     *
     * @param   newWaitMod      modifier for wait count.
     * @param   newWaitCount    new wait count.
     *
     * @return  none.
     */
    void updateWaitCount(int newWaitMod, int newWaitCount) {
        // The modifier comes from the sender and is not incremented here. A new count that arrives
        // with an unchanged modifier is dropped.
        if (waitMod != newWaitMod) {
            waitCount = newWaitCount;
            waitMod =  newWaitMod;

            bumpScriptingMod();
        }
    }
}
