package com.altavio.usbor.config;

import com.altavio.internal.Crc32;
import com.altavio.internal.RbxUtil;
import com.altavio.usbor.DeviceDefs;
import com.altavio.usbor.ServoProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This represents the memory layout of a configuration file
 * for the Usbor.
 */
public class CfgConfig {

    public static final int CONFIG_VER_32 = 0x01000000;
     
    public static final String CONFIG_VER_STR = "1.0.0";  //X.Y.Z = major.minor.bugfix
    
    /**
     * The budgets that getRamFree and getRomFree subtract from; validateConfig throws when either
     * goes negative.
     */
    public static final int USER_RAM_SIZE = 1824;
    public static final int USER_ROM_SIZE = 1413;    //??Need better name for this

    static final int BASE = 0;
    
    //Config header locations
    static final int CONFIG_HEALTH_LOC = BASE + 0;
    /**
     * The size occupies two bytes, 1 and 2, most significant first.
     */
    static final int CONFIG_SIZE_LOC = BASE + 1;
    static final int NUM_SENSORS_LOC = BASE + 3;
    static final int NUM_OUTPUTS_LOC = BASE + 4;
    static final int NUM_PODS_LOC = BASE + 5;
    /**
     * The ID occupies bytes 6 and 7.
     */
    static final int CONFIG_ID_LOC = BASE + 6;
    /**
     * The name runs through byte 20: 12 characters and a null.
     */
    static final int CONFIG_NAME_LOC = BASE + 8;
    static final int QSENSOR_PTRS_LOC = BASE + 21;
    static final int OUTPUT_PTRS_LOC = BASE + 53;
    /**
     * The pod table starts here, 15 bytes per pod, and the part records follow it.
     */
    static final int PODS_LOC = BASE + 117;
    
    public static final String DEFAULT_CONFIG_NAME = "Unsaved Usbor Config";

    private final int outputPortCount, adcPortCount, quadPortCount;
    
    /**
     * Servos and digouts share this list and one output port range.
     */
    private List outputs = new ArrayList();
    private List adcs, quads;
    /**
     * pods is in ID order; podsSort holds the same pods in case-insensitive name order.
     */
    private List pods, podsSort;
    
    private CfgAbstractServo sysDefaultAbsSrv, defaultAbsSrv;
    private List abstractServos, abstractServosSort;
    
    private StringBuffer dumpBuf = new StringBuffer(4096);
    private boolean dumpToBuf = false, dumpToSysOut = false;
    private int nextPodAutoNum = 1, nextAbstractServoAutoNum = 1;

    // If set true, no two parts or parent servos can have the
    // same port/name.
    
    private boolean enforceUnique = false, dirty = false;

    private int configId;
    private String configName = DEFAULT_CONFIG_NAME;

    private ArrayList listeners;
    private ArrayList portListeners;
    private ArrayList nameListeners;
    /**
     * Scratch list reused by the conflict searches.
     */
    private ArrayList conflicts;

    private PartNameComp nameComp;
    private PartPortComp portComp;
    
    /**
     * Creates a new CfgConfig with 32 output ports, 32 ADC ports and
     * 16 quadrature ports.
     */
    public CfgConfig() {
        
        // These counts match createClassicConfig exactly: 32 outputs, 32 ADCs and 16 quadrature
        // ports.
        this(32, 32, 16);
        
    }

    /**
     * Creates a CfgConfig with the specified number of different types
     * of ports.
     */
    CfgConfig(int outputPortCount, int adcPortCount, int quadPortCount) {
        
        super();
        
        adcs = new ArrayList();
        quads = new ArrayList();
        
        pods = new ArrayList();
        podsSort = new ArrayList();

        abstractServos = new ArrayList();
        abstractServosSort = new ArrayList();
        
        listeners = new ArrayList();
        portListeners = new ArrayList();
        nameListeners = new ArrayList();

        conflicts = new ArrayList();

        nameComp = new PartNameComp();
        portComp = new PartPortComp();
        
        // These final counts bound every port check. Outputs and ADCs use ports 1..count, and
        // quadratures use odd ports up to 2 * count - 1.
        this.outputPortCount = outputPortCount;
        this.adcPortCount = adcPortCount;
        this.quadPortCount = quadPortCount;

        // The built-in parent servo starts as both the system default and the current default. It
        // is the first entry in both parent-servo lists.
        sysDefaultAbsSrv = defaultAbsSrv
            = CfgAbstractServo.createAllVarInstance(this);
        abstractServos.add(sysDefaultAbsSrv);
        abstractServosSort.add(sysDefaultAbsSrv);
        
        // A new config keeps ID 0 until its first change, when makeDirty replaces it with a value
        // from 2 to 65535.
        configId = 0;
        
    }
    
    /**
     * Adds a CfgChangeListener to the set of observers who are interested
     * in changes to this configuration.
     *
     * @param l The object to notify of changes.
     */
    public synchronized void addChangeListener(CfgChangeListener l) {
        
        // A listener registered twice is kept once, so it gets one call per event.
        if(!listeners.contains(l)) listeners.add(l);
        
    }

    /**
     * Adds a NameChangeListener to the set of observers who are interested
     * in changes to names of components in the configuration.
     *
     * @param l The object to notify of changes to names.
     */
    public synchronized void addNameChangeListener(NameChangeListener l) {
        
        if(!nameListeners.contains(l)) nameListeners.add(l);}

    /**
     * Adds a pod to the list of pods in this config.  It can be added in 
     * any position, older pods get pushed up.  Generally, brand-new pods
     * are added at index -1 (the end of the list), but pods which have
     * been moved in the GUI can be added wherever they are dropped.
     * Low values for ndx push pods down, higher values push them up.
     *
     * @param pod The new pod.
     * @param ndx Desired position of the pod in the pod list.  Use -1
     * to put it at the end.
     */
    public synchronized void addPod(CfgPod pod, int ndx) {
        
        int size = pods.size();
        int sndx;
        
        // Any out-of-range index, including -1, appends.
        if(ndx < 0 || ndx > size) ndx = size;
        // Pod IDs are 1-based positions: the pod at list index i has ID i + 1, and getPod(int)
        // checks this.
        pod.setId(ndx + 1);
        pods.add(ndx, pod);

        // The loop below renumbers the pods pushed up. get uses ndx before the increment and setId
        // uses it after, so the pod at index 3 gets ID 4. Inserting at index 0 of two pods gives
        // IDs 1, 2, 3.
        ndx++;

        while(ndx < pods.size()) ((CfgPod) pods.get(ndx++)).setId(ndx);

        // podsSort stays in case-insensitive name order by inserting at the binary-search point. A
        // negative result encodes insertion point p as -(p + 1), so -3 means index 2. An equal
        // name goes in at the found position.
        sndx = Collections.binarySearch(podsSort, pod, nameComp);

        if(sndx < 0) sndx = -(sndx + 1);
        
        podsSort.add(sndx, pod);
        
        // Every addition gets a new config ID through makeDirty.
        makeDirty();
        
    }

    /**
     * Adds a PortChangeListener to the set of observers who are interested
     * in changes to assigned ports in the configuration.
     *
     * @param l The object to notify of changes to ports.
     */
    public synchronized void addPortChangeListener(PortChangeListener l) {
        
        if(!portListeners.contains(l)) portListeners.add(l);
        
    }
    
    /**
     * Builds a micro config for transfer to the Usbor.  The bytes 
     * contained in this config are not particularly meaningful to
     * the human reading them.
     *
     * @return a byte array containing the marshalled config data.
     * @throws ConfigException indicating why the config could not
     * be built.
     */
    public byte[] buildMicroConfig() throws ConfigException {
        
        int textLen;
        int partBase, currLoc, ii;
        CfgServo[] servos = getServos();
        CfgDigout[] digouts = getDigouts();
        CfgSensor[] sensors = getSensors();
        CfgPod pod;
        CfgServo servo;
        CfgDigout digout;
        CfgSensor sensor;
        byte cfgFlags;
        byte ramFlags;
        byte partType;
        Crc32 crc;
        byte[] nameBytes;
        int value, checkSum;
        Iterator podIter;
        CfgServo[] podServos;
        CfgDigout[] podDigouts;
        CfgSensor[] podSensors;
        boolean needTerminator;
        
        // Validation runs first, so duplicate ports, bad names and ROM/RAM overflow throw
        // ConfigException before any byte is laid out. The layout below does not check these
        // again.
        validateConfig();

        // The image is always 1536 bytes and starts all zero. Bytes that are never written stay
        // zero, and the real length is the size stored in bytes 1-2. Writing past index 1535
        // throws ArrayIndexOutOfBoundsException.
        byte[] cfg = new byte[DeviceDefs.CONFIGURATION_SIZE];

        //Set up main-config size and part counts, ID and name
        
        int numPods = pods.size();

        // The header counts are single bytes. The sensor count covers ADCs and quadratures, and
        // the output count covers servos and digouts. The cast keeps only the low 8 bits, so each
        // count must stay below 256.
        cfg[NUM_SENSORS_LOC] = (byte) sensors.length;                                   //# Sensors
        cfg[NUM_OUTPUTS_LOC] = (byte) (servos.length + digouts.length);                   //# Outputs
        cfg[NUM_PODS_LOC] = (byte) numPods;      //# Pods
        // The config ID is stored big-endian: 0x1234 puts 0x12 in byte 6 and 0x34 in byte 7. setId
        // keeps it within 0..65535, so two bytes always hold it.
        cfg[CONFIG_ID_LOC]= (byte)(configId >> 8);
        cfg[CONFIG_ID_LOC + 1] = (byte)(configId & 0xff);
        nameBytes = RbxUtil.toAscii(configName);
        // The name field spans bytes 8 to 20: at most 12 ASCII bytes plus a null, so the
        // terminator lands at index 20 at most, just before QSENSOR_PTRS_LOC. Longer names keep
        // their first 12 bytes.
        textLen = nameBytes.length > 12 ? 12 : nameBytes.length;
        currLoc = CONFIG_NAME_LOC;
        
        for(ii = 0; ii < textLen; ii++) cfg[currLoc++] = nameBytes[ii];
        
        cfg[currLoc++] = 0x00;               //Add null terminator to string
        
        
        //Set up sensor part pointers
        
        partBase = PODS_LOC + 15 * numPods;
        
        // Part records start right after the pod table, which holds 15 bytes per pod from
        // PODS_LOC. With 4 pods the first record is at 117 + 60 = 177. Records follow the order of
        // getSensors, getServos and getDigouts: sensors, then servos, then digouts.
        for(ii = 0; ii < sensors.length; ii++){
            
            sensor = sensors[ii];
            // Sensor records: an ADC takes 3 bytes (type 4, port, one zero byte). A quadrature
            // takes 6 (type 5, port, two zero bytes, maxLow at +4, minHigh at +5), and each
            // threshold keeps only its low byte.
            partType = sensor instanceof CfgQuadrature ? DeviceDefs.PART_TYPE_QSENSOR : DeviceDefs.PART_TYPE_8SENSOR;

            cfg[partBase + 0] = partType;               //Part Type (4 or 5)
            cfg[partBase + 1] = (byte)sensor.getPort(); //Hardware Port #

            if(partType == DeviceDefs.PART_TYPE_QSENSOR){
                
                cfg[partBase + 4] = (byte)((CfgQuadrature) sensor).getMaxLow();
                cfg[partBase + 5] = (byte)((CfgQuadrature) sensor).getMinHigh();
                partBase += 6;
                
            }else{
                
                partBase += 3;
                
            }
        }
        
        //Set up servo part pointers
        
        for(ii = 0; ii < servos.length; ii++){
            
            servo = servos[ii];
            // Servo records: a variable-time servo (type 3) takes 24 bytes and a jump servo (type
            // 2) takes 16. Offset +4 holds flags and +7 the RAM flags. From +8 on come big-endian
            // 16-bit slots: MINPOS, MAXPOS, INITPOS, P0POS, and, for type 3 only, MAXSPD, ACCEL,
            // DECEL at +16, +18, +20.
            partType = servo instanceof CfgVtServo ? DeviceDefs.PART_TYPE_RAMP_SERVO : DeviceDefs.PART_TYPE_JUMP_SERVO;

            cfg[partBase + 0] = partType;      //Part Type (vt_s or jp_s)
            cfg[partBase + 1] = (byte)servo.getPort();

            // Flags are collected here and stored at +4 only after the type-3 block, because bit
            // 0x40 (decel not tracking accel) is decided inside it. 0x80 marks absi enabled.
            cfgFlags = 0x00;

            if(servo.isAbsiEnabled()) cfgFlags |= DeviceDefs.CFG_FLG_ENABLE_ABSI_BMSK;

            ramFlags = servo.getRamFlags();
            cfg[partBase + 7] = ramFlags;          //RAM initialization flags

            // A property is written only when it is constant; a variable property leaves its slot
            // zero. Values keep their low 16 bits in two's complement: 1400 becomes 0x05 0x78 and
            // -1400 becomes 0xFA 0x88.
            if(servo.isPropertyConst(ServoProperty.MINPOS)){

                value = servo.getPropertyValue(ServoProperty.MINPOS);
                cfg[partBase + 8] = (byte)(value >> 8);
                cfg[partBase + 8 + 1] = (byte)(value);

            }

            if(servo.isPropertyConst(ServoProperty.MAXPOS)){

                value = servo.getPropertyValue(ServoProperty.MAXPOS);
                cfg[partBase + 10] = (byte)(value >> 8);
                cfg[partBase + 10 + 1] = (byte)(value);

            }

            if(servo.isPropertyConst(ServoProperty.INITPOS)){

                value = servo.getPropertyValue(ServoProperty.INITPOS);
                cfg[partBase + 12] = (byte)(value >> 8);
                cfg[partBase + 12 + 1] = (byte)(value);

            }

            if(servo.isPropertyConst(ServoProperty.P0POS)){

                value = servo.getPropertyValue(ServoProperty.P0POS);
                cfg[partBase + 14] = (byte)(value >> 8);
                cfg[partBase + 14 + 1] = (byte)(value);

            }

            if(partType == DeviceDefs.PART_TYPE_RAMP_SERVO){

                if(servo.isPropertyConst(ServoProperty.MAXSPD)){

                    value = servo.getPropertyValue(ServoProperty.MAXSPD);
                    cfg[partBase + 16] = (byte)(value >> 8);
                    cfg[partBase + 16 + 1] = (byte)(value);

                }

                if(!servo.getDecelTracksAccel()) cfgFlags |= DeviceDefs.CFG_FLG_DECEL_ACCEL_DIFFER_BMSK;

                if(servo.isPropertyConst(ServoProperty.ACCEL)){

                    value = servo.getPropertyValue(ServoProperty.ACCEL);
                    cfg[partBase + 18] = (byte)(value >> 8);
                    cfg[partBase + 18 + 1] = (byte)(value);

                }

                if(servo.isPropertyConst(ServoProperty.DECEL)){

                    value = servo.getPropertyValue(ServoProperty.DECEL);
                    cfg[partBase + 20] = (byte)(value >> 8);
                    cfg[partBase + 20 + 1] = (byte)(value);

                }

            }

            cfg[partBase + 4] = cfgFlags;

            if(partType == DeviceDefs.PART_TYPE_RAMP_SERVO){
                
                partBase += 24;
                
            }else{
                
                partBase += 16;
                
            }
        }
        
        //Set up digout part pointers
        
        for(ii = 0; ii < digouts.length; ii++){
            
            digout = digouts[ii];

            // Digout records are 6 bytes: type 1, the port, and four zero bytes.
            cfg[partBase + 0] = DeviceDefs.PART_TYPE_DIGOUT;        //Part Type (digout)
            cfg[partBase + 1] = (byte)digout.getPort();

            partBase += 6;
            
        }
        
        // From here currLoc walks the variable-length pod part lists that follow the part records.
        // partBase goes back to walk the fixed 15-byte pod table.
        currLoc = partBase;
        
        currLoc += 2;        //Skip first sensor,dout,srvo counts (zero)
        partBase = PODS_LOC;
        
        //Set up pod part lists
        
        podIter = pods.iterator();
        
        while(podIter.hasNext()){
            
            pod = (CfgPod) podIter.next();
            
            // Only offsets 6, 7 and 8 of each pod record are written here: the pod's servo, digout
            // and sensor counts, one byte each.
            cfg[partBase + 6] = (byte)pod.getServoCount();
            cfg[partBase + 7] = (byte)pod.getDigoutCount();
            cfg[partBase + 8] = (byte)pod.getSensorCount();
            
            needTerminator = false;
            podServos = pod.getServos();
            
            // Each servo entry is two bytes, a zero byte skipped by the increment and then the
            // port. A non-empty list is followed by two zero bytes, and an empty list takes no
            // space at all.
            for(ii = 0; ii < podServos.length; ii++){
                
                servo = podServos[ii];
                currLoc++;
                cfg[currLoc++] = (byte)servo.getPort();
                
                needTerminator = true;
                
            }
            
            if(needTerminator) currLoc += 2;
            
            needTerminator = false;
            podDigouts = pod.getDigouts();

            // Digout entries follow the same two-byte form and terminator rule as servos.
            for(ii = 0; ii < podDigouts.length; ii++){

                digout = podDigouts[ii];
                currLoc++;
                cfg[currLoc++] = (byte)digout.getPort();
                
                needTerminator = true;
                
            }

            if(needTerminator) currLoc += 2;
            
            needTerminator = false;
            podSensors = pod.getSensors();

            // Sensor entries are also two bytes, but the first byte holds the part type (4 ADC, 5
            // quadrature) instead of staying zero.
            for(ii = 0; ii < podSensors.length; ii++){

                sensor = podSensors[ii];
                partType = sensor instanceof CfgQuadrature ? DeviceDefs.PART_TYPE_QSENSOR : DeviceDefs.PART_TYPE_8SENSOR;
                cfg[currLoc++] = partType;
                cfg[currLoc++] = (byte)sensor.getPort();
                
                needTerminator = true;
                
            }

            if(needTerminator) currLoc += 2;

            partBase += 15;
            
        }
        
        // Addition binds tighter than the shift, so this is (currLoc + 4) >> 8. The size includes
        // the 4 CRC bytes appended below. Example: with no pods and no parts, currLoc ends at 119
        // (117 plus the 2 skipped bytes), so the size is 123, stored as 0x00 0x7B.
        cfg[CONFIG_SIZE_LOC] = (byte)(currLoc + 4 >> 8);      //Set config size early for CRC calcs
        cfg[CONFIG_SIZE_LOC + 1] = (byte)(currLoc + 4);
        // The health byte and the size must be in place before the CRC runs, because both lie
        // inside the range it is given.
        cfg[CONFIG_HEALTH_LOC] = (byte)110;     //Control health data
  
        crc = new Crc32();
        // runCrc is passed currLoc + 4, the same value recorded as the size, while the last four
        // of those bytes are still zero where the checksum goes next.
        checkSum = crc.runCrc(cfg, 0, currLoc + 4);
        // The checksum follows the pod part lists, most significant byte first.
        cfg[currLoc++] = (byte)((checkSum >> 24) & 0x00ff);
        cfg[currLoc++] = (byte)((checkSum >> 16) & 0x00ff);
        cfg[currLoc++] = (byte)((checkSum >> 8) & 0x00ff);
        cfg[currLoc++] = (byte)(checkSum & 0x00ff);        
        
        return cfg;
        
    }
    
    /**
     * Clears the dirty flag.  This should be called after the
     * config data is saved or stored on the Usbor.
     */
    public synchronized void clearDirty() {
        
        dirty = false;
        
    }

    /**
     * Creates a Parent Servo by the given name and returns it.  An
     * automatically generated name is used if <b>name</b> is null.
     *
     * @param name The name of the Parent Servo to create.
     * @return The new Parent Servo.
     * @throws ConfigException if the name is in use by another Parent
     * Servo and the config does not allow duplicate names.
     */
    public synchronized CfgAbstractServo createAbstractServo(String name)
        throws ConfigException {
        
        return createAbstractServo(name, -1);
        
    }
    
    /**
     * Creates a Parent Servo by the given name in the given location
     * and returns it.  An automatically generated name is used if
     * <b>name</b> is null.
     *
     * @param name The name of the Parent Servo to create.
     * @param ndx The location in the Parent Servo list.  A value of -1
     * indicates that it goes at the end.
     * @return The new Parent Servo.
     * @throws ConfigException if the name is in use by another Parent
     * Servo and the config does not allow duplicate names.
     */
    public synchronized CfgAbstractServo createAbstractServo(String name,
                                                      int ndx)
        throws ConfigException {
        
        String autoName;
        CfgAbstractServo as;
        int size = abstractServos.size();
        int sndx;
        
        // A null, empty or whitespace-only name gets an automatic name.
        if(name == null || name.trim().length() == 0){
            
            if(abstractServos.isEmpty()) nextAbstractServoAutoNum = 1;

            // Automatic names skip any name already used by a parent servo, compared
            // case-insensitively.
            do{
                
                autoName = "ParentServo" + nextAbstractServoAutoNum++;
                
            }while(getAbstractServo(autoName) != null);
            
            name = autoName;
            
        }else{
            
            if(enforceUnique && getAbstractServo(name) != null){
                
                throw new ConfigException("Duplicate parent servo name: "
                    + name);
                
            }
            
            // An explicit name also advances the automatic counter.
            nextAbstractServoAutoNum++;
            
        }
        
        as = new CfgAbstractServo(this, name);

        if(ndx < 0 || ndx > size) ndx = size;
        abstractServos.add(ndx, as);
        sndx = Collections.binarySearch(abstractServosSort, as, nameComp);
        
        if(sndx < 0) sndx = -(sndx + 1);
        abstractServosSort.add(sndx, as);

        makeDirty();
        notifyNameChanged();
        
        return as;
        
    }
    
    /**
     * Creates an ADC on the specified port, with the specified name
     * and returns it.
     *
     * @param port The port number of the new ADC.
     * @param name The name to be assigned to the new ADC.
     * @param pod The pod in which the created ADC should be placed.  You
     * can use a null here for 'unassigned'.
     * @param indexInPod If the pod is not null, the position of the new
     * part within the pod.  If the value is -1, it goes at the end.
     * Does nothing for null pods - these are always appended at the end
     * of the parts list.
     * @return The new ADC.
     * @throws ConfigException If the requested port is invalid, or if it
     * is already in use and uniqueness is enforced.
     */
    public synchronized CfgAdc createAdc(int port, String name,
                            CfgPod pod, int indexInPod) throws ConfigException {
        
        // ADC ports run 1..adcPortCount.
        if(port < 1 || port > adcPortCount){
            
            throw new ConfigException("Invalid Adc port: " + port);
            
        }
        
        // Port collisions are only refused when uniqueness is enforced. Otherwise the duplicate is
        // accepted here, reported by getPortConflicts and rejected by validateConfig.
        if(enforceUnique && isAdcAssigned(port)){
            
            throw new ConfigException("Duplicate Adc port: " + port);
            
        }
        
        CfgAdc adc = new CfgAdc(name, port);
        
        adc.setConfig(this);
        
        // With a null pod the ADC joins only the config's list and belongs to no pod.
        if(pod != null) pod.add(adc, indexInPod);
        
        adcs.add(adc);

        makeDirty();
        notifyPortChanged();

        return adc;
        
    }

    /**
     * Creates a CfgConfig representing a default Usbor config with
     * the Classic part layout.
     */
    public static CfgConfig createClassicConfig(){
        
        // makeDirty never generates ID 1, so only this layout carries it until it is changed.
        final int CLASSIC_ID = 0x0001;
        final int NPODS = 4;
        final int NSERVOS = 6;
        final int NDIGOUTS = 2;
        final int NADCS = 8;
        
        CfgPod pod;
        int ii, jj;
        // This method declares no exceptions, so ConfigException is unchecked and any failure
        // below propagates directly.
        CfgConfig config = new CfgConfig();
        
        // 4 pods of (6 servos + 2 digouts) give 32 outputs, and 4 pods of 8 ADCs give 32 ADCs.
        // That exactly fills the default port counts, so one more part would be created on port -1
        // and throw ConfigException.
        for(ii = 0; ii < NPODS; ii++){
            
            pod = config.createPod();
            
            for(jj = 0; jj < NSERVOS; jj++){
                
                // Free ports come back lowest first, so pod 1 gets servo ports 1-6 and digout
                // ports 7-8, and pod 2 starts at 9.
                config.createVtServo(config.getFirstFreeOutputPort(),
                    null, pod, -1);
                
            }
            
            for(jj = 0; jj < NDIGOUTS; jj++){
                
                config.createDigout(config.getFirstFreeOutputPort(),
                    null, pod, -1);
                
            }
            
            for(jj = 0; jj < NADCS; jj++){
                
                config.createAdc(config.getFirstFreeAdcPort(),
                    null, pod, -1);
                
            }
        }
        
        // setName calls makeDirty, which installs a time-based ID. setId must come after it to
        // restore ID 1, and clearDirty must come last.
        config.setName("Classic");
        config.setId(CLASSIC_ID);
        config.clearDirty();
        
        return config;
        
    }

    /**
     * Creates an Digout on the specified port, with the specified name
     * and returns it.
     *
     * @param port The port number of the new Digout.
     * @param name The name to be assigned to the new Digout.
     * @return The new Digout.
     * @param pod The pod in which the created Digout should be placed.  You
     * can use a null here for 'unassigned'.
     * @param indexInPod If the pod is not null, the position of the new
     * part within the pod.  If the value is -1, it goes at the end.
     * Does nothing for null pods - these are always appended at the end
     * of the parts list.
     * @throws ConfigException If the requested port is invalid, or if it
     * is already in use and uniqueness is enforced.
     */
    public synchronized CfgDigout createDigout(int port, String name,
                           CfgPod pod, int indexInPod) throws ConfigException {
        
        // Digouts and servos share the output port range 1..outputPortCount.
        if(port < 1 || port > outputPortCount){
            
            throw new ConfigException("Invalid Digout port: " + port);
            
        }
        
        if(enforceUnique && isOutputAssigned(port)){
            
            throw new ConfigException("Duplicate Output port: " + port);
            
        }
        
        CfgDigout digout = new CfgDigout(name, port);
        
        digout.setConfig(this);
        
        if(pod != null) pod.add(digout, indexInPod);
        
        outputs.add(digout);

        makeDirty();
        notifyPortChanged();

        return digout;
        
    }

    /**
     * Creates a Jump Servo on the specified port, with the specified name
     * and returns it.  The default Parent Servo is used as the parent
     * of this part.
     *
     * @param port The port number of the new JumpServo.
     * @param name The name to be assigned to the new JumpServo.
     * @param pod The pod in which the created JumpServo should be placed.  You
     * can use a null here for 'unassigned'.
     * @param indexInPod If the pod is not null, the position of the new
     * part within the pod.  If the value is -1, it goes at the end.
     * Does nothing for null pods - these are always appended at the end
     * of the parts list.
     * @throws ConfigException If the requested port is invalid, or if it
     * is already in use and uniqueness is enforced.
     */
    public synchronized CfgJumpServo createJumpServo(int port, String name,
                                             CfgPod pod, int indexInPod)
        throws ConfigException {
        
        return createJumpServo(port, name, pod, indexInPod, null);
        
    }

    /**
     * Creates a Jump Servo on the specified port, with the specified name
     * and returns it.
     *
     * @param port The port number of the new JumpServo.
     * @param name The name to be assigned to the new JumpServo.
     * @param pod The pod in which the JumpServo should be placed.  You
     * can use a null here for 'unassigned'.
     * @param indexInPod If the pod is not null, the position of the new
     * part within the pod.  If the value is -1, it goes at the end.
     * Does nothing for null pods - these are always appended at the end
     * of the parts list.
     * @param parent The parent servo for the new JumpServo.  A value
     * of null indicates that the Jump Servo should use the default
     * parent servo.
     * @return The new JumpServo.
     * @throws ConfigException If the requested port is invalid, or if it
     * is already in use and uniqueness is enforced.
     */
    public synchronized CfgJumpServo createJumpServo(int port, String name,
      CfgPod pod, int indexInPod, CfgAbstractServo parent)
      throws ConfigException {
        
        if(port < 1 || port > outputPortCount){
            
            throw new ConfigException("Invalid JumpServo port: " + port);
            
        }
        
        if(enforceUnique && isOutputAssigned(port)){
            
            throw new ConfigException("Duplicate Output port: " + port);
            
        }
        
        // A null parent means the current default, which setDefaultAbstractServo may have moved
        // away from the built-in one.
        if(parent == null) parent = defaultAbsSrv;

        CfgJumpServo s = new CfgJumpServo(name, port, parent);
        
        s.setConfig(this);
        
        if(pod != null) pod.add(s, indexInPod);
        
        outputs.add(s);

        makeDirty();
        notifyPortChanged();

        return s;
        
    }

    /**
     * Creates a pod with an automatically generated name and returns it.
     *
     * @return The new pod.
     * @throws ConfigException if the pod could not be created.
     */
    public synchronized CfgPod createPod() throws ConfigException {
        
        return createPod(null);
        
    }

    /**
     * Creates a pod with the name given and returns it.  An automatically
     * generated name is used if <b>name</b> is null.
     *
     * @param name The name of the pod to create.
     * @return The new pod.
     * @throws ConfigException if the name is in use by another pod and
     * the config does not allow duplicate names.
     */
    public synchronized CfgPod createPod(String name) throws ConfigException {
        
        return createPod(name, -1);
        
    }

    /**
     * Creates a pod with the name given in the specified index and returns
     * it.  An automatically generated name is used if <b>name</b> is null.
     *
     * @param name The name of the pod to create.
     * @param index The location in the pod list.  A value of -1 indicates
     * that it goes at the end.
     * @return The new pod.
     * @throws ConfigException if the name is in use by another pod and
     * the config does not allow duplicate names.
     */
    public synchronized CfgPod createPod(String name, int index)
        throws ConfigException {
        
        String autoName;
        CfgPod pod;
        
        if(name == null || name.trim().length() == 0){
            
            // Numbering restarts only when there are no pods, so the first automatic name in an
            // empty config is "Pod1".
            if(pods.isEmpty()) nextPodAutoNum = 1;

            // Taken names are skipped using the case-insensitive getPod, so if "pod1" exists the
            // next automatic name is "Pod2".
            do{
                
                autoName = "Pod" + nextPodAutoNum++;
                
            }while(getPod(autoName) != null);
            
            name = autoName;
            
        }else{
            
            // Without enforceUnique a duplicate name is accepted here. validateConfig rejects it
            // later, and getNameConflicts reports it.
            if(enforceUnique && getPod(name) != null){
                
                throw new ConfigException("Duplicate Pod name: " + name);
                
            }
            
            // An explicit name still advances the counter. After "Arm" is created in an empty
            // config, the next automatic name is "Pod2".
            nextPodAutoNum++;
            
        }
        
        pod = new CfgPod(this, name);

        addPod(pod, index);
        
        // addPod has already marked the config dirty; name listeners are told afterward.
        notifyNameChanged();
        
        return pod;
        
    }

    /**
     * Creates a Quadrature Encoder on the specified port, with the specified
     * name and returns it.
     *
     * @param port The port number of the new Quadrature Encoder.
     * @param name The name to be assigned to the new Quadrature Encoder.
     * @param pod The pod in which the Quadrature Encoder should be placed.  
     * You can use a null here for 'unassigned'.
     * @param indexInPod If the pod is not null, the position of the new
     * part within the pod.  If the value is -1, it goes at the end.
     * Does nothing for null pods - these are always appended at the end
     * of the parts list.
     * @return The new Quadrature Encoder.
     * @throws ConfigException If the requested port is invalid, or if it
     * is already in use and uniqueness is enforced.
     */
    public synchronized CfgQuadrature createQuadrature(int port, String name,
                             CfgPod pod, int indexInPod) throws ConfigException {
        
        // Quadrature ports are odd numbers from 1 to 2 * quadPortCount - 1. With 16 ports that is
        // 1, 3, ..., 31, so 2 and 33 are rejected.
        if(port < 1 || port > quadPortCount * 2 - 1 || port % 2 == 0){
            
            throw new ConfigException("Invalid Quadrature port: " + port);
            
        }
        
        if(enforceUnique && isQuadAssigned(port)){
            
            throw new ConfigException("Duplicate Quadrature port: " + port);
            
        }
        
        CfgQuadrature quad = new CfgQuadrature(name, port);
        
        quad.setConfig(this);
        
        if(pod != null) pod.add(quad, indexInPod);
        
        quads.add(quad);
        makeDirty();
        notifyPortChanged();

        return quad;
        
    }

    /**
     * Creates a Variable-Time Servo on the specified port, with the specified
     * name and returns it.  The default Parent Servo is used as the parent
     * of this part.
     *
     * @param port The port number of the new VtServo.
     * @param name The name to be assigned to the new VtServo.
     * @param pod The pod in which the VtServo should be placed.  You
     * can use a null here for 'unassigned'.
     * @param indexInPod If the pod is not null, the position of the new
     * part within the pod.  If the value is -1, it goes at the end.
     * Does nothing for null pods - these are always appended at the end
     * of the parts list.
     * @return The new VtServo.
     * @throws ConfigException If the requested port is invalid, or if it
     * is already in use and uniqueness is enforced.
     */
    public synchronized CfgVtServo createVtServo(int port, String name,
                                           CfgPod pod, int indexInPod) 
        throws ConfigException {
        
        return createVtServo(port, name, pod, indexInPod, null);
        
    }
    
    /**
     * Creates a Variable-Time Servo on the specified port, with the specified
     * name and returns it.
     *
     * @param port The port number of the new VtServo.
     * @param name The name to be assigned to the new VtServo.
     * @param pod The pod in which the VtServo should be placed.  You
     * can use a null here for 'unassigned'.
     * @param indexInPod If the pod is not null, the position of the new
     * part within the pod.  If the value is -1, it goes at the end.
     * Does nothing for null pods - these are always appended at the end
     * of the parts list.
     * @param parent The parent servo for the new VtServo.  A value
     * of null indicates that the VtServo should use the default
     * parent servo.
     * @return The new VtServo.
     * @throws ConfigException If the requested port is invalid, or if it
     * is already in use and uniqueness is enforced.
     */
    public synchronized CfgVtServo createVtServo(int port, String name,
       CfgPod pod, int indexInPod, CfgAbstractServo parent)
      throws ConfigException {
        
        if(port < 1 || port > outputPortCount){
            
            throw new ConfigException("Invalid VtServo port: " + port);
            
        }
        
        if(enforceUnique && isOutputAssigned(port)){
            
            throw new ConfigException("Duplicate Output port: " + port);
            
        }
        
        // Same default-parent rule as for jump servos.
        if(parent == null) parent = defaultAbsSrv;

        CfgVtServo s = new CfgVtServo(name, port, parent);
        
        s.setConfig(this);
        
        if(pod != null) pod.add(s, indexInPod);
        
        outputs.add(s);

        makeDirty();
        notifyPortChanged();

        return s;
        
    }

    /** 
     * Removes a pod from the config and deletes all the pod's parts.
     *
     * @param oldPod The pod to delete.
     */
    public synchronized void deletePod(CfgPod oldPod){
        
        // The parts are removed while oldPod still lists them, and then the pod itself goes. Each
        // removal calls makeDirty, so the ID changes several times.
        CfgServo[] podServos = oldPod.getServos();
        CfgDigout[] podDigouts = oldPod.getDigouts();
        CfgSensor[] podSensors = oldPod.getSensors();
        int ii;
        
        for(ii = 0; ii < podServos.length; ii++){
            
            removeServo(podServos[ii]);
            
        }

        for(ii = 0; ii < podDigouts.length; ii++){
            
            removeDigout(podDigouts[ii]);
            
        }

        for(ii = 0; ii < podSensors.length; ii++){
            
            if(podSensors[ii] instanceof CfgAdc){
                
                removeAdc((CfgAdc) podSensors[ii]);
                
            }else{
                
                removeQuadrature((CfgQuadrature) podSensors[ii]);
                
            }
        }
        
        removePod(oldPod);
        
    }
    
    private void dump(String s, int indent) {
        
        dump(s, indent, true);
        
    }

    /**
     * Output goes to the buffer, standard output, both, or neither, depending on the two flags.
     * newline false lets one line be built from several calls.
     */
    private void dump(String s, int indent, boolean newline) {
        
        int ii;
        StringBuffer sb = new StringBuffer();

        for (ii = 0; ii < indent; ++ii) sb.append(' ');

        sb.append(s);
        
        if(dumpToBuf){
            
            dumpBuf.append(sb);
            
            if(newline) dumpBuf.append('\n');
            
        }

        if(dumpToSysOut){
            
            System.out.print(sb.toString());
            
            if(newline) System.out.println();
            
        }
    }

    private void dumpConfig() {
        
        CfgPod pod;
        int size, srvCnt, digCnt, snsCnt, ii;

        dump("Config Name: " + configName + "  ID: " + configId, 1);

        if (!pods.isEmpty()) {
            
            size = pods.size();
            
            for (ii = 0; ii < size; ++ii) {
                
                pod = (CfgPod) pods.get(ii);
                srvCnt = pod.getServoCount();
                digCnt = pod.getDigoutCount();
                snsCnt = pod.getSensorCount();
                // The summary line for a pod is built from several calls and ended by dumpln.
                dump("Pod: ", 1, false);
                dump(pod.getName(), 0, false);

                if (srvCnt > 0) {
                    
                    dump("  Servos: ", 0, false);
                    dump(String.valueOf(srvCnt), 0, false);

                }

                if (digCnt > 0) {
                    
                    dump("  Digouts: ", 0, false);
                    dump(String.valueOf(digCnt), 0, false);

                }

                if (snsCnt > 0) {
                    
                    dump("  Sensors: ", 0, false);
                    dump(String.valueOf(snsCnt), 0, false);

                }

                dumpln();
                
            }
            
        } else {
            
            dump("No Pods defined.", 1);
            
        }

        dumpln();
        // The free figures are negative when the config is over budget.
        dump("Unused ROM bytes on Usbor: " + (USER_ROM_SIZE - getRomCost())
            + " of " + USER_ROM_SIZE, 1);
        dump("Unused RAM bytes on Usbor: " + (USER_RAM_SIZE - getRamCost())
            + " of " + USER_RAM_SIZE, 1);
        dumpln();
        dump("Pods:", 1);

        if (!pods.isEmpty()) {
            
            size = pods.size();
            
            for (ii = 0; ii < size; ++ii) {
                
                pod = (CfgPod) pods.get(ii);
                dumpPod(pod, 3);
                dumpln();
                
            }
            
        } else {
            
            dumpln();
            
        }
    }

    private void dumpDigout(CfgDigout digout, int indent) {
        
        dumpPartNfo(digout, indent);
        dumpOutputNfo(digout, indent);
        dumpln();
        
    }

    private void dumpOutputNfo(CfgOutput output, int indent) {
        
        String en = output.isAbsiEnabled() ? "enabled" : "disabled";
        
        dump("absi: " + en, indent);
        
    }

    private void dumpPartNfo(CfgPart part, int indent) {
        
        dump("name: " + part.getName(), indent);
        // "id" is two letters shorter than "name", so the extra indent puts every colon at indent
        // + 4.
        dump("id: " + part.getId(), indent+2);
        dump("port: " + part.getPort(), indent);
        
    }

    private void dumpPod(CfgPod pod, int indent) {
        
        // The pod's name and id lines keep their colons aligned at indent + 6.
        dump("name: " + pod.getName(), indent + 2);
        dump("id: " + pod.getId(), indent + 4);
        
        int partIndent = indent + 6;

        dump("Servos:", indent);

        if (pod.getServoCount() != 0) {
            
            CfgServo[] servos =  pod.getServos();
            
            for (int ii = 0; ii < servos.length; ++ii) {
                
                dumpServo(servos[ii], partIndent);
                
            }
            
        } else {
            
            dump("none", partIndent);
            dumpln();
            
        }

        dump("Digouts:", indent);

        if (pod.getDigoutCount() != 0) {
            
            CfgDigout[] digouts =  pod.getDigouts();
            
            for (int ii = 0; ii < digouts.length; ++ii) {
                
                dumpDigout(digouts[ii], partIndent);
                
            }
            
        } else {
            
            dump("none", partIndent);
            dumpln();
            
        }

        dump("Sensors:", indent);

        if (pod.getSensorCount() != 0) {
            
            CfgSensor[] sensors =  pod.getSensors();
            
            for (int ii = 0; ii < sensors.length; ++ii) {
                
                dumpSensor(sensors[ii], partIndent);
                
            }
            
        } else {
            
            dump("none", partIndent);
            dumpln();
            
        }
    }

    private void dumpSensor(CfgSensor sensor, int indent) {
        
        String type = sensor instanceof CfgAdc ? "Adc" : "Quadrature";
        
        dump("type: " + type, indent);
        dumpPartNfo(sensor, indent);

        if (sensor instanceof CfgQuadrature) {
            
            // The smaller indents put the colons of maxLow and minHigh at indent + 4, like the
            // other part lines.
            dump("maxLow: " + ((CfgQuadrature)sensor).getMaxLow(), indent - 2);
            dump("minHigh: " + ((CfgQuadrature)sensor).getMinHigh(), indent - 3);
            
        }
        
        dumpln();
        
    }

    private void dumpServo(CfgServo servo, int indent) {
        
        dumpPartNfo(servo, indent);

        // These values are only printed for variable properties; buildMicroConfig leaves variable
        // slots zero.
        dumpServoProp(servo, ServoProperty.MINPOS, -1400, indent);
        dumpServoProp(servo, ServoProperty.MAXPOS,  1400, indent);
        dumpServoProp(servo, ServoProperty.INITPOS,  0, indent);
        dumpServoProp(servo, ServoProperty.P0POS,  3000, indent);

        if (servo instanceof CfgVtServo) {
            
            dumpServoProp(servo, ServoProperty.MAXSPD , 100, indent);
            dumpServoProp(servo, ServoProperty.ACCEL,    10, indent);
            dumpServoProp(servo, ServoProperty.DECEL,    10, indent);
            
        }

        dumpOutputNfo(servo, indent);

        if (servo instanceof CfgVtServo) {
            
            dump("decelTracksAccel: "
                + servo.getDecelTracksAccel(), indent - 3);
            
        }

        dumpln();
        
    }

    private void dumpServoProp(CfgServo servo, ServoProperty prop,
        int initValue, int indent) {
        
        String val;
        
        if (servo.isPropertyConst(prop)) {
            
            val = "const: " + servo.getPropertyValue(prop);
            
        } else {
            
            val = "variable; on-chip initial value: " + initValue;
            
        }

        String propName = prop.getName();

        // The indent shrinks as the name grows, so the colon sits at indent + 4: a 6-letter name
        // starts at indent - 2.
        dump(propName + ": " + val, indent + (7 - propName.length()) - 3);
        
    }

    private void dumpln() { dump("", 0);}

    /**
     * Duplicates a pod and all of its parts, creating them with the
     * same type and properties on the first free ports, under
     * automatically generated names.
     */
    public synchronized CfgPod duplicatePod(CfgPod srcPod){
        
        ServoProperty[] DUP_PROPS = {
            
            ServoProperty.MINPOS,
            ServoProperty.MAXPOS,       ServoProperty.INITPOS,
            ServoProperty.P0POS,        ServoProperty.MAXSPD,
            ServoProperty.DECEL,        ServoProperty.ACCEL
            
        };
        
        // The copy is appended under an automatic name, and every part it receives is also named
        // automatically.
        CfgPod newPod = createPod();
        CfgServo srcServo, newServo;
        CfgDigout srcDigout, newDigout;
        CfgSensor srcSensor, newSensor;
        CfgServo[] srcServos = srcPod.getServos();
        CfgDigout[] srcDigouts = srcPod.getDigouts();
        CfgSensor[] srcSensors = srcPod.getSensors();
        int port;
        int jj;
        
        for(int ii = 0; ii < srcServos.length; ii++){
            
            port = getFirstFreeOutputPort();
            
            // With no free output port the last port is reused. That only passes when uniqueness
            // is not enforced, and the duplicate then shows in getPortConflicts and fails
            // validateConfig.
            if(port == -1) port = getOutputPortCount();
            
            srcServo = srcServos[ii];
            
            if(srcServo instanceof CfgJumpServo){
                
                newServo = createJumpServo(port, null, newPod, -1);
                
            }else{
                
                newServo = createVtServo(port, null, newPod, -1);
                
            }
            
            // The source's parent replaces the default parent assigned at creation.
            newServo.setParent(srcServo.getParent());
            // Both the servo's own setting and its inherit flag are copied, so the copy inherits
            // exactly where the source does.
            newServo.setAbsiEnabled(srcServo.isAbsiEnabledRaw());
            newServo.setInheritsAbsiEnabled(srcServo.inheritsAbsiEnabled());
            newServo.setDecelTracksAccel(srcServo.getDecelTracksAccelRaw());
            
            newServo.setInheritsDecelTracksAccel
                (srcServo.inheritsDecelTracksAccel());
            
            // MAXSPD, ACCEL and DECEL are copied for jump servos too, but buildMicroConfig writes
            // them only for variable-time servos.
            for(jj = 0; jj < DUP_PROPS.length; jj++){
                
                ServoProperty prop = DUP_PROPS[jj];
                
                newServo.setPropertyValue(prop,
                    srcServo.getPropertyValueRaw(prop));
                
                newServo.setPropertyType(prop,
                    srcServo.isPropertyVarRaw(prop));
                
                newServo.setInheritsProperty(prop,
                    srcServo.inheritsProperty(prop));
                
                newServo.setDisplayIndex(srcServo.getDisplayIndex());
            }
            
        }
        
        for(int ii = 0; ii < srcDigouts.length; ii++){
            
            port = getFirstFreeOutputPort();
            
            if(port == -1) port = getOutputPortCount();
            
            srcDigout = srcDigouts[ii];
            newDigout = createDigout(port, null, newPod, -1);
            newDigout.setAbsiEnabled(srcDigout.isAbsiEnabled());
            newDigout.setDisplayIndex(srcDigout.getDisplayIndex());
            
        }
        
        for(int ii = 0; ii < srcSensors.length; ii++){
            
            srcSensor = srcSensors[ii];
            
            if(srcSensor instanceof CfgAdc){
                
                port = getFirstFreeAdcPort();
                
                // Same last-port fallback as for outputs.
                if(port == -1) port = getAdcPortCount();
                
                newSensor = createAdc(port, null, newPod, -1);
                newSensor.setDisplayIndex(srcSensor.getDisplayIndex());
                
            }else if(srcSensor instanceof CfgQuadrature){
                
                port = getFirstFreeQuadraturePort();
                
                // Quadrature ports are odd, so the last one is 2 * count - 1.
                if(port == -1) port = getQuadPortCount() * 2 - 1;
                
                newSensor = createQuadrature(port, null, newPod, -1);
                
                ((CfgQuadrature) newSensor).setMaxLow(
                    ((CfgQuadrature) srcSensor).getMaxLow());
                
                ((CfgQuadrature) newSensor).setMinHigh(
                    ((CfgQuadrature) srcSensor).getMinHigh());
                
                newSensor.setDisplayIndex(srcSensor.getDisplayIndex());
                
            }else{
                
                // Only ADC and quadrature sensors are handled. Any other kind throws after the new
                // pod and the earlier parts already exist.
                throw new RuntimeException("Unknown sensor type"
                    + srcSensor.getClass().getName());
                
            }
        }
        
        return newPod;
        
    }

    private void fireChangeEvent(){
        
        // Listeners are called in registration order on the caller's thread.
        int size = listeners.size();
        
        for(int ii = 0; ii < size; ii++){
            
            ((CfgChangeListener) listeners.get(ii)).dataChanged(this);
            
        }
    }
    
    private void fireNameChangeEvent(){
        
        int size = nameListeners.size();
        
        for(int ii = 0; ii < size; ii++){
            
            ((NameChangeListener) nameListeners.get(ii)).nameChanged();
            
        }
    }
    
    private void firePortChangeEvent(){
        
        int size = portListeners.size();
        
        for(int ii = 0; ii < size; ii++){
            
            ((PortChangeListener) portListeners.get(ii)).portChanged();
            
        }
    }
    
    /**
     * Gets the parent servo with the given name from this config.  The
     * name comparison is <b>case insensitive</b>.
     *
     * @param absName The name of the desired ParentServo.
     * @return The matching ParentServo, or null if there is no such
     * parent servo defined in the config.
     */
    public synchronized CfgAbstractServo getAbstractServo(String absName) {
        
        CfgAbstractServo as;
        
        int size = abstractServos.size();
        
        for(int ii = 0; ii < size; ii++){
            
            as = (CfgAbstractServo) abstractServos.get(ii);
            
            // The first match in list order wins. With duplicate names only one is found;
            // getAbstractServos(String) returns them all.
            if(as.getName().equalsIgnoreCase(absName)) return as;
            
        }
        
        return null;
        
    }
    
    /**
     * Gets the names of all Parent Servos defined in this config.
     *
     * @return A String[] of names.
     */
    public synchronized String[] getAbstractServoNames() {
        
        CfgAbstractServo as;
        int size = abstractServos.size();
        String[] names = new String[size];
        
        for(int ii = 0; ii < size; ii++){
            
            as = (CfgAbstractServo) abstractServos.get(ii);
            names[ii] = as.getName();
            
        }
        
        return names;
        
    }

    /**
     * Gets the parent servos with the given name from this config.  The
     * name comparison is <b>case insensitive</b>.
     *
     * @param name The name of the desired ParentServos.
     * @return The matching ParentServos as a CfgAbstractServo[].
     */
    public synchronized CfgAbstractServo[] getAbstractServos(String name){

        ArrayList list = new ArrayList();
        int size = abstractServos.size();
        
        for(int ii = 0; ii < size; ii++){
            
            CfgAbstractServo p = (CfgAbstractServo) abstractServos.get(ii);
            
            if(p.getName().equalsIgnoreCase(name)) list.add(p);
            
        }
        
        CfgAbstractServo[] arr = new CfgAbstractServo[list.size()];
        return (CfgAbstractServo[]) list.toArray(arr);
        
    }

    /**
     * Gets the set of parent servos defined in this config.
     *
     * @return A CfgAbstractServo[] of parent servos.
     */
    public synchronized CfgAbstractServo[] getAbstractServos(){

        CfgAbstractServo[] arr = new CfgAbstractServo[abstractServos.size()];
        return (CfgAbstractServo[]) abstractServos.toArray(arr);
        
    }
    
    /**
     * Gets the number of Adc ports this config is associated with.
     *
     * @return The number of Adc ports
     */
    public synchronized int getAdcPortCount() {
        
        return adcPortCount;
        
    }
    
    /**
     * Gets the ADCs that use the specified port.
     *
     * @param port The desired port
     * @return an array of CfgAdcs
     */
    public synchronized CfgAdc[] getAdcs(int port) {
        
        List list;
        
        // Several ADCs can share a port when uniqueness is not enforced, so the result is an
        // array.
        list = getParts(adcs, port);
        
        CfgAdc[] arr = new CfgAdc[list.size()];
        
        return (CfgAdc[]) list.toArray(arr);
        
    }

    /**
     * Returns a String which contains a complete dump of this CfgConfig.
     */
    public String getConfigDump() {
        
        // The buffer is cleared first, so each call returns only the current dump. dumpToBuf stays
        // set afterward.
        dumpBuf.delete(0, dumpBuf.length());
        dumpToBuf = true;
        dumpConfig();
        
        return dumpBuf.toString();
        
    }

    /**
     * Gets the default parent servo.
     *
     * @return The default parent servo.
     */
    public synchronized CfgAbstractServo getDefaultAbstractServo() {
        
        return defaultAbsSrv;
        
    }

    /**
     * Gets the Digouts which are currently assigned to ports.
     *
     * @return an array of CfgDigout
     */
    public synchronized CfgDigout[] getDigouts() {
        
        ArrayList list = new ArrayList(outputs.size());
        CfgOutput op;
        
        for(int ii = 0; ii < outputs.size(); ii++){
            
            op = (CfgOutput) outputs.get(ii);
            
            if(op instanceof CfgDigout){
                
                list.add(op);
                
            }
        }
        
        CfgDigout[] arr = new CfgDigout[list.size()];
        
        return (CfgDigout[]) list.toArray(arr);
        
    }

    /**
     * Gets the Digouts with the given name from this config.  The
     * name comparison is <b>case insensitive</b>.
     *
     * @param name The name of the desired Digouts.
     * @return The matching Digouts as a CfgDigout[].
     */
    public synchronized CfgDigout[] getDigouts(String name){

        ArrayList list = new ArrayList();
        int size = outputs.size();
        
        for(int ii = 0; ii < size; ii++){
            
            CfgPart p = (CfgPart) outputs.get(ii);
            
            if(p instanceof CfgDigout && p.getName().equalsIgnoreCase(name)){
                
                list.add(p);
                
            }
        }
        
        CfgDigout[] arr = new CfgDigout[list.size()];
        
        return (CfgDigout[]) list.toArray(arr);
        
    }

    /**
     * Gets the first free adc port for this config.
     *
     * @return The first free adc port, or -1 if all ports are in use.
     */
    public synchronized int getFirstFreeAdcPort() {
        
        int[] free = getUnassignedAdcs();

        if(free.length == 0) return -1;

        return free[0];
        
    }
    
    /**
     * Gets the first free output port for this config.
     *
     * @return The first free output port, or -1 if all ports are in use.
     */
    public synchronized int getFirstFreeOutputPort() {
        
        int[] free = getUnassignedOutputs();

        if(free.length == 0) return -1;

        return free[0];
        
    }
    
    /**
     * Gets the first free quadrature port for this config.
     *
     * @return The first free quadrature port, or -1 if all ports are in use.
     */
    public synchronized int getFirstFreeQuadraturePort() {
        
        int[] free = getUnassignedQuads();

        if(free.length == 0){
            
            return -1;
            
        }
        
        return free[0];
        
    }
    
    /**
     * Gets the configuration ID.
     *
     * @return the configuration ID.
     */
    public synchronized int getId(){
        
        return configId;
        
    }
    
    /**
     * Gets the name of the configuration.
     *
     * @return The name of the configuration.
     * @see #setName(String)
     */
    public synchronized String getName(){
        
        return configName;
        
    }
    
    /**
     * Finds all of the "conflicting" names in this config, in terms of the
     * GUI. This includes pods, servos, digouts,
     * sensors and parent servos. For each one that has a conflict,
     * a reference to that part is present in the returned array.
     * PartNames are compared using a case-insensitive sort.
     *
     * @return An array of parts, while each will be a pod, abstract servo,
     * servo, digout, or sensor... this must be type-checked by the caller.
     */
    public Object[] getNameConflicts() {
        
        // The name-sorted copies are re-sorted here because names may have changed since
        // insertion, and storeNameConflicts only compares neighbours.
        Collections.sort(podsSort, nameComp);
        Collections.sort(abstractServosSort, nameComp);
        
        // conflicts is a shared scratch list, emptied before and after so the result holds only
        // this call's parts.
        conflicts.clear();
        
        storeNameConflicts(podsSort);
        storeNameConflicts(abstractServosSort);
        
        CfgPod pod;
        int size = pods.size();
        
        for(int ii = 0; ii < size; ii++){
            
            pod = (CfgPod) pods.get(ii);
            // Each pod checks its own parts' names and appends into the same list.
            pod.getNameConflicts(conflicts);
            
        }
        
        Object[] dest = new Object[conflicts.size()];
        
        conflicts.toArray(dest);
        conflicts.clear();
        
        return dest;
        
    }
    
    /**
     * Gets the number of output ports this config is associated with.
     *
     * @return The number of output ports
     */
    public synchronized int getOutputPortCount() {
        
        return outputPortCount;
        
    }
    
    /**
     * Gets the outputs that use the specified port.
     *
     * @param port The desired port
     * @return an array of CfgPart
     */
    public synchronized CfgPart[] getOutputs(int port) {
        
        List list;
        
        list = getParts(outputs, port);
        
        CfgPart[] arr = new CfgPart[list.size()];
        
        return (CfgPart[]) list.toArray(arr);
        
    }

    private List getParts(List parts, int port) {
        
        ArrayList list = new ArrayList();
        
        int size = parts.size();
        
        for(int ii = 0; ii < size; ii++){
            
            CfgPart p = (CfgPart) parts.get(ii);
            
            if(p.getPort() == port) list.add(p);
            
        }
        
        return list;
        
    }
    
    /**
     * Gets the pod with the given name from this config.  The
     * name comparison is <b>case insensitive</b>.
     *
     * @param podName The name of the desired pod.
     * @return The matching pod, or null if there is no such
     * pod defined in the config.
     */
    public synchronized CfgPod getPod(String podName) {
        
        CfgPod pod;
        
        int size = pods.size();
        
        for(int ii = 0; ii < size; ii++){
            
            pod = (CfgPod) pods.get(ii);
            
            if(pod.getName().equalsIgnoreCase(podName)) return pod;
            
        }
        
        return null;
        
    }
    
    /**
     * Gets a specific pod from this config.
     *
     * @param podId The ID of the pod desired.
     * @return The pod with the requested ID.
     */
    public synchronized CfgPod getPod(int podId) {
        
        CfgPod pod;
        
        // IDs outside 1..pod count give null rather than an exception.
        if(podId < 1 || podId > pods.size()) return null;
        
        pod = (CfgPod) pods.get(podId - 1);

        // A mismatch means the renumbering in addPod or removePod is out of step with list
        // positions.
        if(pod.getId() != podId){
            
            throw new RuntimeException("Internal Error: Pod ID mismatch");
            
        }
        
        return pod;
        
    }
    
    /**
     * Gets the number of pods in this config.
     *
     * @return The number of pods.
     */
    public synchronized int getPodCount() {
        
        return pods.size();
        
    }
    
    /**
     * Gets the Pods with the given name from this config.  The
     * name comparison is <b>case insensitive</b>.
     *
     * @param name The name of the desired Pods.
     * @return The matching Pods as a CfgPod[].
     */
    public synchronized CfgPod[] getPods(String name){

        ArrayList list = new ArrayList();
        int size = pods.size();
        
        for(int ii = 0; ii < size; ii++){
            
            CfgPod p = (CfgPod) pods.get(ii);
            
            if(p.getName().equalsIgnoreCase(name)) list.add(p);
            
        }
        
        CfgPod[] arr = new CfgPod[list.size()];
        return (CfgPod[]) list.toArray(arr);
        
    }

    /**
     * Gets the set of pods defined in this config.
     *
     * @return A CfgPod[] of pods.
     */
    public synchronized CfgPod[] getPods(){
        
        CfgPod[] dest = new CfgPod[pods.size()];
        return (CfgPod[]) pods.toArray(dest);
        
    }

    /**
     * Finds all of the "conflicting" ports in this config, in terms of the
     * GUI. This includes servos, digouts,
     * quadratures, and adcs.  For each one that has a conflict,
     * a reference to that part is present in the returned array.
     *
     * @return An array of parts, while each will be a servo, digout, etc.
     * This must be type-checked by the caller.
     */
    public Object[] getPortConflicts() {
        
        // Sorting happens in place on the master lists. From then on outputs, adcs and quads are
        // in port order, and so are getServos, getDigouts, getSensors and the record order in
        // buildMicroConfig.
        Collections.sort(outputs, portComp);
        Collections.sort(adcs, portComp);
        Collections.sort(quads, portComp);
        
        conflicts.clear();
        
        // Each list must already be sorted by port, since storePortConflicts only compares
        // neighbours.
        storePortConflicts(outputs);
        storePortConflicts(adcs);
        storePortConflicts(quads);
        
        Object[] dest = new Object[conflicts.size()];
        
        conflicts.toArray(dest);
        conflicts.clear();
        
        return dest;
        
    }

    /**
     * Gets the number of quadrature ports this config is associated with.
     *
     * @return The number of quadrature ports
     */
    public synchronized int getQuadPortCount() {
        
        return quadPortCount;
        
    }
    
    /**
     * Gets the quadratures that use the specified port.
     *
     * @param port The desired port
     * @return an array of CfgQuadratures
     */
    public synchronized CfgQuadrature[] getQuads(int port) {
        
        List list;
        
        list = getParts(quads, port);
        
        CfgQuadrature[] arr = new CfgQuadrature[list.size()];
        
        return (CfgQuadrature[]) list.toArray(arr);
        
    }

    /**
     * Gets the amount of RAM the configuration presently requires.
     * Before building a config, the application should verify that
     * there is enough RAM and ROM space available, via
     * {@link #getRomFree()} and {@link #getRamFree()}.
     *
     * @return The number of RAM bytes required by this config.
     */
    public synchronized int getRamCost() {
        
        int cost = 0;
        CfgPod pod;
        
        int size = pods.size();
        
        // Only pods contribute, each with its own cost, so a part in no pod costs nothing here.
        for(int ii = 0; ii < size; ii++){
            
            pod = (CfgPod) pods.get(ii);
            cost += pod.getRamCost();
            
        }
        
        return cost;
        
    }
    
    /**
     * Gets the amount of free RAM the configuration presently has.
     * Before building a config, the application should verify that
     * there is enough RAM and ROM space available, via
     * {@link #getRomFree()} and {@link #getRamFree()}.
     *
     * @return The number of free RAM bytes in this config.
     */
    public synchronized int getRamFree() {
        
        return CfgConfig.USER_RAM_SIZE - getRamCost();
        
    }
    
    /**
     * Gets the amount of ROM this configuration presently requires.
     * Before building a config, the application should verify that
     * there is enough RAM and ROM space available, via
     * {@link #getRomFree()} and {@link #getRamFree()}.
     *
     * @return The number of ROM bytes required by this config.
     */
    public synchronized int getRomCost() {
        
        int cost = 0;
        CfgPod pod;
        
        int size = pods.size();
        
        for(int ii = 0; ii < size; ii++){
            
            pod = (CfgPod) pods.get(ii);
            cost += pod.getRomCost();
            
        }
        
        return cost;
        
    }
    
    /**
     * Gets the amount of free ROM the configuration presently has.
     * Before building a config, the application should verify that
     * there is enough RAM and ROM space available, via
     * {@link #getRomFree()} and {@link #getRamFree()}.
     *
     * @return The number of free ROM bytes in this config.
     */
    public synchronized int getRomFree() {
        
        // A negative result means overflow, and validateConfig throws in that case.
        return CfgConfig.USER_ROM_SIZE - getRomCost();
        
    }
    
    /**
     * Gets the sensors which are currently assigned to ports.
     *
     * @return an array of CfgSensor
     */
    public synchronized CfgSensor[] getSensors() {
        
        ArrayList list = new ArrayList(adcs.size() + quads.size());
        CfgSensor s, q;
        
        // ADCs come before quadratures, and buildMicroConfig writes sensor records in this order.
        for(int ii = 0; ii < adcs.size(); ii++){
            
            s = (CfgSensor) adcs.get(ii);
            
            if(s != null) list.add(s);
            
        }
        
        for(int ii = 0; ii < quads.size(); ii++){
            
            q = (CfgSensor) quads.get(ii);
            
            if(q != null) list.add(q);
            
        }
        
        CfgSensor[] arr = new CfgSensor[list.size()];
        
        return (CfgSensor[]) list.toArray(arr);
        
    }

    /**
     * Gets the sensors with the given name from this config.  The
     * name comparison is <b>case insensitive</b>.
     *
     * @param name The name of the desired sensors.
     * @return The matching Sensors as a CfgSensor[].
     */
    public synchronized CfgSensor[] getSensors(String name){

        ArrayList list = new ArrayList();
        int size = adcs.size();
        
        for(int ii = 0; ii < size; ii++){
            
            CfgPart p = (CfgPart) adcs.get(ii);
            
            if(p.getName().equalsIgnoreCase(name)) list.add(p);
            
        }
        
        size = quads.size();
        
        for(int ii = 0; ii < size; ii++){
            
            CfgPart p = (CfgPart) quads.get(ii);
            
            if(p.getName().equalsIgnoreCase(name)) list.add(p);
            
        }
        
        CfgSensor[] arr = new CfgSensor[list.size()];
        return (CfgSensor[]) list.toArray(arr);
        
    }

    /**
     * Gets the servos which are currently assigned to ports.
     *
     * @return an array of CfgServo
     */
    public synchronized CfgServo[] getServos() {
        
        ArrayList list = new ArrayList(outputs.size());
        CfgOutput op;
        
        for(int ii = 0; ii < outputs.size(); ii++){
            
            op = (CfgOutput) outputs.get(ii);
            
            // Servos and digouts share outputs; filtering by type keeps the list order.
            if(op instanceof CfgServo){
                
                list.add(op);
                
            }
        }
        
        CfgServo[] arr = new CfgServo[list.size()];
        
        return (CfgServo[]) list.toArray(arr);
        
    }

    /**
     * Gets the servos with the given name from this config.  The
     * name comparison is <b>case insensitive</b>.
     *
     * @param name The name of the desired servos.
     * @return The matching servos as a CfgServo[].
     */
    public synchronized CfgServo[] getServos(String name){

        ArrayList list = new ArrayList();
        int size = outputs.size();
        
        for(int ii = 0; ii < size; ii++){
            
            CfgPart p = (CfgPart) outputs.get(ii);
            
            if(p instanceof CfgServo && p.getName().equalsIgnoreCase(name)){
                
                list.add(p);
                
            }
        }
        
        CfgServo[] arr = new CfgServo[list.size()];
        
        return (CfgServo[]) list.toArray(arr);
        
    }

    /**
     * Gets the ADC ports not currently assigned.
     *
     * @return The unassigned ADC ports, as an int array.
     */
    public synchronized int[] getUnassignedAdcs() {
        
        // Same slot rule as for outputs. The result is ascending, so getFirstFreeAdcPort returns
        // the lowest free port.
        boolean assigned[] = new boolean[adcPortCount];
        int numAssigned = 0;
        
        int size = adcs.size();
        
        for(int ii = 0; ii < size; ii++){
            
            int portNdx = ((CfgAdc) adcs.get(ii)).getPort() - 1;
            
            if(!assigned[portNdx]){
                
                assigned[portNdx] = true;
                numAssigned++;
                
            }
        }
        
        int unassigned[] = new int[adcPortCount - numAssigned];
        int undx = 0;
        
        for(int ii = 0; ii < assigned.length; ii++){
            
            if(!assigned[ii]) unassigned[undx++] = ii + 1;
            
        }

        return unassigned;
        
    }

    /**
     * Gets the output ports not currently assigned.
     *
     * @return The unassigned output ports, as an int array.
     */
    public synchronized int[] getUnassignedOutputs() {
        
        // Port p uses slot p - 1, and a port shared by several parts is counted once. Ports 1, 1
        // and 3 out of 4 give [2, 4]. Every port must lie in 1..outputPortCount, which the create
        // methods check; otherwise indexing throws.
        boolean assigned[] = new boolean[outputPortCount];
        int numAssigned = 0;
        
        int size = outputs.size();
        
        for(int ii = 0; ii < size; ii++){
            
            int portNdx = ((CfgPart) outputs.get(ii)).getPort() - 1;
            
            if(!assigned[portNdx]){
                
                assigned[portNdx] = true;
                numAssigned++;
                
            }
        }
        
        int unassigned[] = new int[outputPortCount - numAssigned];
        int undx = 0;
        
        for(int ii = 0; ii < assigned.length; ii++){
            
            if(!assigned[ii]) unassigned[undx++] = ii + 1;
            
        }

        return unassigned;
        
    }
    
    /**
     * Gets the quadrature ports not currently assigned.
     *
     * @return The unassigned quadrature ports, as an int array.
     */
    public synchronized int[] getUnassignedQuads() {
        
        boolean assigned[] = new boolean[quadPortCount];
        int numAssigned = 0;
        
        int size = quads.size();
        
        for(int ii = 0; ii < size; ii++){
            
            // Quadrature port p uses slot (p - 1) / 2, and slot i maps back to port 2i + 1, so
            // port 31 is slot 15.
            int portNdx = (((CfgQuadrature) quads.get(ii)).getPort() - 1) / 2;
            
            if(!assigned[portNdx]){
                
                assigned[portNdx] = true;
                numAssigned++;
                
            }
        }
        
        int unassigned[] = new int[quadPortCount - numAssigned];
        int undx = 0;
        
        for(int ii = 0; ii < assigned.length; ii++){
            
            if(!assigned[ii]) unassigned[undx++] = ii * 2 + 1;
            
        }

        return unassigned;
        
    }
    
    /**
     * Tells us whether or not the specified ADC port is assigned.
     *
     * @param port The ADC port's number (1..adcPortCount)
     * @return True if the port is in use, false if it is not.
     */
    public synchronized boolean isAdcAssigned(int port) {
        
        int size = adcs.size();
        
        for(int ii = 0; ii < size; ii++){
            
            if(((CfgAdc) adcs.get(ii)).getPort() == port) return true;
            
        }
        
        return false;
        
    }
    
    /**
     * Returns true if this config is in need of saving.
     *
     * @return true if the config is in need of saving, false if
     * it doesn't need it.
     */
    public synchronized boolean isDirty() {
        
        return dirty;
        
    }
    
    /**
     * Tells us whether or not the specified output port is assigned.
     *
     * @param port The output port's number (1..outputPortCount)
     * @return True if the port is in use, false if it is not.
     */
    public synchronized boolean isOutputAssigned(int port) {
        
        int size = outputs.size();
        
        for(int ii = 0; ii < size; ii++){
            
            if(((CfgPart) outputs.get(ii)).getPort() == port) return true;
            
        }
        
        return false;
        
    }
    
    /**
     * Tells us whether or not the specified quadrature's port is assigned.
     *
     * @param port The quadrature's port
     * @return True if the port is in use, false if it is not.
     */
    public synchronized boolean isQuadAssigned(int port) {
        
        int size = quads.size();
        
        for(int ii = 0; ii < size; ii++){
            
            if(((CfgQuadrature) quads.get(ii)).getPort() == port) return true;
            
        }
        
        return false;
        
    }
    
    /**
     * Reports whether or not this config enforces the uniqueness
     * of names and ports among its components.
     *
     * @return True if uniqueness is enforced, false if not.
     * @see #setUniquenessEnforced(boolean enforced)
     */
    public synchronized boolean isUniquenessEnforced() {
        
        return enforceUnique;
        
    }
    
    /**
     * Marks this config as dirty, assigns it a new configuration ID
     * and notifies the change listeners.
     */
    public synchronized void makeDirty() {
        
        // Generate a new configId other than 0 or 1 from the
        // current time.

        long time = System.currentTimeMillis();
        // The low 16 bits of the millisecond clock are XORed with the next 16 bits. Time
        // 0x12345678 gives 0x5678 ^ 0x1234 = 0x444C. Two changes in the same millisecond get the
        // same ID.
        int cfgId = (int)((time >> 16 ^ time) & 0xffff);

        // 0 is the ID a new config starts with and 1 is the Classic layout's ID, so a changed
        // config never carries either.
        if (cfgId == 0 || cfgId == 1) {
            
            cfgId = 2;
            
        }

        setId(cfgId);
        // Listeners run before dirty is set, so a listener that calls isDirty() inside dataChanged
        // may still see false. The callers are synchronized, so listeners run while this config's
        // lock is held.
        fireChangeEvent();
        dirty = true;
        
    }
    
    /**
     * Notifies interested parties that a part name has
     * changed.
     */
    void notifyNameChanged(){
        
        fireNameChangeEvent();
        
    }

    /**
     * Notifies interested parties that a part port has
     * changed.
     */
    void notifyPortChanged(){
        
        firePortChangeEvent();
        
    }

    /**
     * Removes the given Parent Servo from the config.  Servos that
     * referenced it are given the default Parent Servo as parent.
     *
     * @param oldAbsServo The Parent Servo to remove.
     * @throws ConfigException if the Parent Servo is system-defined.
     */
    public synchronized void removeAbstractServo(CfgAbstractServo oldAbsServo)
        throws ConfigException {
        
        CfgServo[] children;

        if(oldAbsServo.isSystemDefined()){
            
            throw new ConfigException(
                "System-defined parent servos cannot be removed.");
            
        }
        
        // The default is reset before the children are moved. Removing the current default
        // therefore sends its children to the built-in parent, not back to the servo being
        // removed.
        if(oldAbsServo == defaultAbsSrv) defaultAbsSrv = sysDefaultAbsSrv;
        
        if(abstractServos.contains(oldAbsServo)){

            abstractServos.remove(oldAbsServo);
            abstractServosSort.remove(oldAbsServo);
            makeDirty();
            
        }

        // Children are reassigned even when the servo was not in this config's list. makeDirty
        // runs only when it was.
        children = oldAbsServo.getChildren();

        //Got to cut the children from their dead parent

        for(int ii = 0; ii < children.length; ii++){
            
            children[ii].setParent(defaultAbsSrv);
            
        }
    }
    
    /**
     * Removes the given ADC from the config.
     *
     * @param oldAdc The Adc to remove.
     */
    public synchronized void removeAdc(CfgAdc oldAdc) {
        
        if(oldAdc == null) return;

        CfgPod pod = oldAdc.getPod();
        
        if(pod != null) pod.remove(oldAdc);
        
        if(adcs.contains(oldAdc)){
            
            adcs.remove(oldAdc);
            // The ADC is detached from this config, and listeners are told, only when it was a
            // member.
            oldAdc.setConfig(null);
            makeDirty();
            notifyPortChanged();
            
        }
    }

    /**
     * Removes the specified listener from the set of observers who
     * are interested in changes to this configuration.
     *
     * @param l The observer to remove.
     */
    public synchronized void removeChangeListener(CfgChangeListener l) {
        
        if(listeners.contains(l)) listeners.remove(l);
        
    }

    /**
     * Removes the given Digout from the config.
     *
     * @param oldDigout The Digout to remove.
     */
    public synchronized void removeDigout(CfgDigout oldDigout) {
        
        if(oldDigout == null) return;

        CfgPod pod = oldDigout.getPod();
        
        if(pod != null) pod.remove(oldDigout);
        
        if(outputs.contains(oldDigout)){
            
            outputs.remove(oldDigout);
            oldDigout.setConfig(null);
            makeDirty();
            notifyPortChanged();
            
        }
    }

    /**
     * Removes the NameChangeListener from the set of observers who
     * are interested in changes to names of components in this
     * configuration.
     *
     * @param l The listener to de-register.
     */
    public synchronized void removeNameChangeListener(NameChangeListener l) {
        
        if(nameListeners.contains(l)) nameListeners.remove(l);
        
    }
    
    /**
     * Removes a pod from this config.  It's the responsiblity of the
     * calling application to make sure that the pod is empty.  This
     * method makes no attempt to delete digouts, servos, etc. belonging
     * to the pod.
     *
     * @param oldPod The pod to remove.
     */
    public synchronized void removePod(CfgPod oldPod) {
        
        CfgPod p;
        
        int ndx = pods.indexOf(oldPod), size;
        
        if (ndx != -1) {
            
            pods.remove(ndx);
            // A removed pod gets ID 0, outside the 1-based range.
            oldPod.setId(0);
            size = pods.size();
            
            // Same post-increment renumbering as addPod: the pod that moves from index 2 to index
            // 1 gets ID 2.
            while(ndx < size){
                
                p = (CfgPod) pods.get(ndx++);
                p.setId(ndx);
                
            }
            
            // podsSort must lose the pod too, or getNameConflicts would still report it.
            podsSort.remove(oldPod);
            
            makeDirty();
            
        }
    }
    
    /**
     * Removes the PortChangeListener from the set of observers who
     * are interested in changes to assigned ports in this configuration.
     *
     * @param l The listener to de-register.
     */
    public synchronized void removePortChangeListener(PortChangeListener l) {
        
        if(portListeners.contains(l)) portListeners.remove(l);
        
    }

    /**
     * Removes the given Quadrature from the config.
     *
     * @param oldQuadrature The Quadrature to remove.
     */
    public synchronized void removeQuadrature(CfgQuadrature oldQuadrature) {
        
        if(oldQuadrature == null) return;

        CfgPod pod = oldQuadrature.getPod();
        
        if(pod != null) pod.remove(oldQuadrature);
        
        if(quads.contains(oldQuadrature)){
            
            quads.remove(oldQuadrature);
            oldQuadrature.setConfig(null);
            makeDirty();
            notifyPortChanged();
            
        }
    }

    /**
     * Removes the given Servo from the config.
     *
     * @param oldServo The Servo to remove.
     */
    public synchronized void removeServo(CfgServo oldServo) {
        
        if(oldServo == null) return;

        CfgPod pod = oldServo.getPod();
        
        if(pod != null) pod.remove(oldServo);
        
        if(outputs.contains(oldServo)){
            
            outputs.remove(oldServo);
            oldServo.setConfig(null);
            makeDirty();
            notifyPortChanged();
            
        }
    }

    /**
     * Sets the specified parent servo to be the default.
     *
     * @param absServo The Parent Servo to use from now on.
     * @throws NullPointerException if null is passed in as a parent servo.
     */
    public synchronized void setDefaultAbstractServo(CfgAbstractServo absServo){
        
        if(absServo == null){
            
            throw new NullPointerException(
                "Default parent servo cannot be null.");
            
        }
        
        // A parent servo that is not in this config is ignored without error.
        if(abstractServos.contains(absServo)) defaultAbsSrv = absServo;
        
    }

    /**
     * Sets the configuration ID.  IDs may range from 0 to 65535.
     *
     * @param newId The configuration ID.
     * @throws ConfigException if the ID is not in the range [0, 65535].
     */
    public synchronized void setId(int newId) throws ConfigException {
        
        // setId neither marks the config dirty nor calls listeners, so it can follow a change to
        // pin a specific ID, as createClassicConfig does.
        if(newId < 0x0000 || newId > 0xffff){
            
            throw new ConfigException("Invalid config ID: " + newId
                + " Min: 0 Max: 65535");
            
        }
        
        if(configId != newId) configId = newId;
        
    }
    
    /**
     * Sets the name of the configuration.  A config name is
     * case sensitive
     *
     * @param newName The new name for the configuration.
     * @see #getName()
     */
    public synchronized void setName(String newName){
        
        // Null restores the default name.
        if(newName == null) newName = DEFAULT_CONFIG_NAME;

        // The comparison is case-sensitive, so a change of case alone counts as a change and gets
        // a new ID.
        if(newName.equals(configName)) return;

        configName = newName;
        
        makeDirty();
        
    }
    
    /**
     * Sets whether or not this config enforces the uniqueness
     * of names and ports among the relevant components.  The default
     * behavior is to not enforce uniqueness.
     *
     * @param enforced True enforces uniqueness, false relaxes it.
     * @see #isUniquenessEnforced()
     */
    public synchronized void setUniquenessEnforced(boolean enforced){
        
        enforceUnique = enforced;
        
    }
    
    /**
     * Expects a list sorted case-insensitively by toString. Every item in a run of equal names is
     * added once: a, A, b yields a and A.
     */
    private void storeNameConflicts(List list){
        
        Object prev = null;
        Object curr;
        
        boolean dup = false;
        
        int size = list.size();
        
        // A list of zero or one item yields no conflicts.
        if(size != 0) prev = list.get(0);
        
        for(int ii = 1; ii < size; ii++){
            
            curr = list.get(ii);
            
            if(prev.toString().equalsIgnoreCase(curr.toString())){
                
                conflicts.add(prev);
                dup = true;
                
            }else{
                
                if(dup) conflicts.add(prev);
                
                dup = false;
                
            }
            
            prev = curr;
            
        }
        
        if(dup) conflicts.add(prev);
        
    }
    
    /**
     * Same run logic as storeNameConflicts, keyed on port, for a list sorted by port.
     */
    private void storePortConflicts(List list){
        
        CfgPart prev = null;
        CfgPart curr;
        
        boolean dup = false;
        
        int size = list.size();
        
        if(size != 0) prev = (CfgPart) list.get(0);
        
        for(int ii = 1; ii < size; ii++){
            
            curr = (CfgPart) list.get(ii);
            
            if(prev.getPort() == curr.getPort()){
                
                conflicts.add(prev);
                dup = true;
                
            }else{
                
                if(dup) conflicts.add(prev);
                
                dup = false;
                
            }
            
            prev = curr;
            
        }
        
        if(dup) conflicts.add(prev);
        
    }
    
    /**
     * Verifies that the config contains no obvious logic errors,
     * such as duplicate ports or names, and that the RAM and
     * ROM required by the config are available.
     *
     * @throws ConfigException indicating the error condition encountered.
     */
    public void validateConfig() throws ConfigException {
        
        // Duplicate ports are rejected here whether or not uniqueness is enforced.
        validateUniquePorts(outputs, "output");
        validateUniquePorts(adcs, "ADC");
        validateUniquePorts(quads, "quadrature");
        
        // Names come from toString and must not contain < > " or &.
        validateNames(outputs, "Output");
        validateNames(adcs, "ADC");
        validateNames(quads, "Quadrature");
        validateNames(pods, "Pod");
        validateNames(abstractServos, "Parent Servo");
        
        validateName(configName, "Config");
        
        CfgPod pod;
        String name1, name2;
        int size = pods.size();
        
        // Pod names are compared pairwise without case, and each pod then validates itself.
        for(int ii = 0; ii < size; ii++){
            
            pod = (CfgPod) pods.get(ii);
            name1 = pod.getName();
            
            for(int jj = ii + 1; jj < size; jj++){
                
                name2 = ((CfgPod) pods.get(jj)).getName();
                
                if(name1.equalsIgnoreCase(name2)){
                    
                    throw new ConfigException("Duplicate pod name: " + name1);
                    
                }
            }
            
            pod.validateConfig();
            
        }
        
        // The space checks come last, so a config that has both a duplicate and an overflow
        // reports the duplicate.
        if(getRomFree() < 0){
            
            throw new ConfigException("ROM space overflow. ");
            
        }
        
        if(getRamFree() < 0){
            
            throw new ConfigException("RAM space overflow. ");
            
        }
    }
    
    private void validateName(String name, String partType) throws ConfigException {
        
        if(name.indexOf('<') == -1 && name.indexOf('>') == -1
            && name.indexOf('\"') == -1 && name.indexOf('&') == -1) return;
        
        throw new ConfigException(name + "\n" + partType
            + " name must not contain the symbols: < > \" & ");
        
    }
    
    private void validateNames(List list, String partType)
        throws ConfigException {
        
        String name;
        
        int size = list.size();
        
        for(int ii = 0; ii < size; ii++){
            
            name = list.get(ii).toString();
            
            validateName(name, partType);
            
        }
        
    }
    
    private void validateUniquePorts(List list, String partType)
        throws ConfigException {
        
        int port1, port2;
        
        int size = list.size();
        
        // The check compares every pair and stops at the first shared port.
        for(int ii = 0; ii < size; ii++){
            
            port1 = ((CfgPart) list.get(ii)).getPort();
            
            for(int jj = ii + 1; jj < size; jj++){
                
                port2 = ((CfgPart) list.get(jj)).getPort();
                
                if(port1 == port2){
                    
                    throw new ConfigException("Duplicate " + partType
                        + " port: " + port1);
                    
                }
            }
        }
    }

// ============================================================= PartNameComp

    static private class PartNameComp implements Comparator {

        public int compare(Object obj1, Object obj2) {
            
            // Compares toString case-insensitively, matching the equalsIgnoreCase lookups, so
            // sorting and conflict detection agree with getPod(String).
            return String.CASE_INSENSITIVE_ORDER.compare(
                obj1.toString(), obj2.toString());
            
        }
    }

// ============================================================= PartPortComp

    private static class PartPortComp implements Comparator {

        public int compare(Object obj1, Object obj2) {
            
            int port1 = ((CfgPart) obj1).getPort();
            int port2 = ((CfgPart) obj2).getPort();
            
            // Returns -1, 0 or 1 by port number.
            return port1 < port2 ? -1 : port1 == port2 ? 0 : 1;
            
        }
    }
}
