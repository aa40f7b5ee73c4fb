package com.altavio.usbor;

/**
 * Sizes and offsets are byte counts from the start of each struct, and a field's width is the gap
 * to the next offset or to the SIZEOF value.
 */
public class DeviceDefs {

	// **************************** DIGITAL OUTPUT (PANEL) *****************************
	/** Size of the RAM struct for AltavioDigouts */
	public static final int SIZEOF_RAM_DIGOUT = 1;
	/** Size of the ROM struct for AltavioDigouts */
	public static final int SIZEOF_ROM_DIGOUT = 6;

	/** offset of the partType byte in the ROM_DIGOUT struct */
	public static final int OS_ROM_DIGOUT_partType = 0;
	/** offset of the portId byte in the ROM_DIGOUT struct */
	public static final int OS_ROM_DIGOUT_portId = 1;
	/** offset of the ramBase UINT in the ROM_DIGOUT struct */
	public static final int OS_ROM_DIGOUT_ramBase = 2;
	/** offset of the cfgFlags byte in the ROM_DIGOUT struct */
	public static final int OS_ROM_DIGOUT_cfgFlags = 4;
	/** offset of the ppAvgma StaticPgmPtr in the ROM_DIGOUT struct */
	public static final int OS_ROM_DIGOUT_ppAvgma = 5;

	// ******************************** ANALOG SERVO ***********************************
	/** Size of the ROM struct for analog servos */
	public static final int SIZEOF_ROM_ASERVO = 16;

	/** offset of the partType byte in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_partType = 0;
	/** offset of the portId byte in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_portId = 1;
	/** offset of the ramBase UINT in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_ramBase = 2;
	/** offset of the cfgFlags byte in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_cfgFlags = 4;
	/** offset of the ppAbsi in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_ppAbsi = 5;
	/** offset of the ppPos in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_ppPos = 6;
	/** offset of the ramFlags in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_ramFlags = 7;
	/** offset of the minpos in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_minpos = 8;
	/** offset of the maxpos in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_maxpos = 10;
	/** offset of the initpos in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_initpos = 12;
	/** offset of the p0pos in the ROM_ASERVO struct */
	public static final int OS_ROM_ASERVO_p0pos = 14;

	// ******************************** JUMP SERVO ***********************************
	/** Size of the RAM struct for AltavioServos */
	public static final int SIZEOF_RAM_JSERVO = 6;
	/** Size of the ROM struct for AltavioServos */
	public static final int SIZEOF_ROM_JSERVO = 16;

	/** offset of the partType byte in the ROM_JSERVO struct */
	public static final int OS_ROM_JSERVO_partType = 0;
	/** offset of the portId byte in the ROM_JSERVO struct */
	public static final int OS_ROM_JSERVO_portId = 1;
	/** offset of the ramBase UINT in the ROM_JSERVO struct */
	public static final int OS_ROM_JSERVO_ramBase = 2;
	/** offset of the cfgFlags byte in the ROM_JSERVO struct */
	public static final int OS_ROM_JSERVO_cfgFlags = 4;
	/**
	 * offset of the ppAbsi StaticPgmPtr in the ROM_JSERVO struct
	 */
	public static final int OS_ROM_JSERVO_ppAbsi = 5;
	/**
	 * offset of the ppPos StaticPgmPtr in the ROM_JSERVO struct
	 */
	public static final int OS_ROM_JSERVO_ppPos = 6;
	/**
	 * offset of the ramFlags StaticPgmPtr in the ROM_JSERVO
	 * struct
	 */
	public static final int OS_ROM_JSERVO_ramFlags = 7;
	/** offset of the minpos UINT in the ROM_JSERVO struct */
	public static final int OS_ROM_JSERVO_minpos = 8;
	/** offset of the maxpos UINT in the ROM_JSERVO struct */
	public static final int OS_ROM_JSERVO_maxpos = 10;
	/** offset of the initpos UINT in the ROM_JSERVO struct */
	public static final int OS_ROM_JSERVO_initpos = 12;
	/** offset of the p0pos UINT in the ROM_JSERVO struct */
	public static final int OS_ROM_JSERVO_p0pos = 14;

	// ******************************** RAMP SERVO ***********************************
	/** Size of the RAM struct for AltavioServos */
	public static final int SIZEOF_RAM_RSERVO = 34;
	/** Size of the ROM struct for AltavioServos */
	public static final int SIZEOF_ROM_RSERVO = 24;

	/** offset of the partType byte in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_partType = 0;
	/** offset of the portId byte in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_portId = 1;
	/** offset of the ramBase UINT in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_ramBase = 2;
	/** offset of the cfgFlags byte in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_cfgFlags = 4;
	/**
	 * offset of the ppAbsi StaticPgmPtr in the ROM_RSERVO struct
	 */
	public static final int OS_ROM_RSERVO_ppAbsi = 5;
	/**
	 * offset of the ppPos StaticPgmPtr in the ROM_RSERVO struct
	 */
	public static final int OS_ROM_RSERVO_ppPos = 6;
	/**
	 * offset of the ramFlags in the ROM_RSERVO struct
	 */
	public static final int OS_ROM_RSERVO_ramFlags = 7;
	/** offset of the minpos UINT in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_minpos = 8;
	/** offset of the maxpos UINT in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_maxpos = 10;
	/** offset of the initpos UINT in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_initpos = 12;
	/** offset of the p0pos UINT in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_p0pos = 14;
	/** offset of the maxspd UINT in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_maxspd = 16;
	/** offset of the accel UINT in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_accel = 18;
	/** offset of the decel UINT in the ROM_RSERVO struct */
	public static final int OS_ROM_RSERVO_decel = 20;

	// ******************************** QUAD SENSOR ***********************************
	/** Size of the RAM struct for AltavioQSensors */
	public static final int SIZEOF_RAM_QSENSOR = 2;
	/** Size of the ROM struct for AltavioQSensors */
	public static final int SIZEOF_ROM_QSENSOR = 6;

	/** offset of the partType byte in the ROM_QSENSOR struct */
	public static final int OS_ROM_QSENSOR_partType = 0;
	/** offset of the portId byte in the ROM_QSENSOR struct */
	public static final int OS_ROM_QSENSOR_portId = 1;
	/** offset of the ramBase in the ROM_QSENSOR struct */
	public static final int OS_ROM_QSENSOR_ramBase = 2;
	/**
	 * offset of the sensorBase StaticPgmPtr in the ROM_QSENSOR
	 * struct
	 */
	public static final int OS_ROM_QSENSOR_sensorBase = 3;
	/** offset of the maxLow byte in the ROM_QSENSOR struct */
	public static final int OS_ROM_QSENSOR_maxLow = 4;
	/** offset of the minHigh byte in the ROM_QSENSOR struct */
	public static final int OS_ROM_QSENSOR_minHigh = 5;

	// ******************************** 8-SENSOR ***********************************
	/** Size of the RAM struct for Altavio8Sensors */
	public static final int SIZEOF_RAM_8SENSOR = 1;

	/** Size of the ROM struct for Altavio8Sensors */
	public static final int SIZEOF_ROM_8SENSOR = 3;

	/** offset of the partType byte in the ROM_8SENSOR struct */
	public static final int OS_ROM_8SENSOR_partType = 0;
	/** offset of the portId byte in the ROM_8SENSOR struct */
	public static final int OS_ROM_8SENSOR_portId = 1;
	/** offset of the ramBase in the ROM_8SENSOR struct */
	public static final int OS_ROM_8SENSOR_ramBase = 2;

	// ******************************** ROBOT ***********************************
	public static final int RBT_ACTION_IDLE = 0; // Robot is not doing anything
	/**
	 * DevState starts in BUSY, and waitForDevIdle waits only for IDLE, so a STOPPING report keeps
	 * waiters blocked just as BUSY does.
	 */
	public static final int RBT_ACTION_BUSY = 1; // Robot is actively putting a
													// servo in new place.
	public static final int RBT_ACTION_STOPPING = 2; // Robot is also busy, but
														// only because it is
														// right after an all
														// stop.


	/** Size of RAM structure for robot */
	public static final int SIZEOF_RAM_ROBOT = 3;
	/** Size of ROM structure for robot */
	public static final int SIZEOF_ROM_ROBOT = 15;

	/** Offset of ramBase of robot struct*/
	public static final int OS_ROM_ROBOT_ramBase = 0;
	/** Offset of outputBits of robot struct*/
	public static final int OS_ROM_ROBOT_outputBits = 2;
	/** Offset of numServos byte of robot struct*/
	public static final int OS_ROM_ROBOT_numServos = 6;
	/** Offset of numDigouts byte of robot struct*/
	public static final int OS_ROM_ROBOT_numDigouts = 7;
	/** Offset of numSensors byte of robot struct*/
	public static final int OS_ROM_ROBOT_numSensors = 8;
	/** Offset of servos StaticPgmPtr of robot struct*/
	public static final int OS_ROM_ROBOT_servos = 9;
	/** Offset of digouts StaticPgmPtr of robot struct*/
	public static final int OS_ROM_ROBOT_digouts = 11;
	/** Offset of sensors StaticPgmPtr of robot struct*/
	public static final int OS_ROM_ROBOT_sensors = 13;

	public static final byte USBOR_USB_USBOR_STATUS_SIZE = 4;

	// flag for servo RAM minpos
	public static final byte RAM_MINPOS_BMSK = (byte)0x01;
	// flag for servo RAM maxpos
	public static final byte RAM_MAXPOS_BMSK = (byte)0x02;
	// flag for servo RAM initpos
	public static final byte RAM_INITPOS_BMSK = (byte)0x04;
	// flag for servo RAM p0pos
	public static final byte RAM_P0POS_BMSK = (byte)0x08;
	// flag for servo RAM maxspd
	public static final byte RAM_MAXSPD_BMSK = (byte)0x10;
	// flag for servo RAM accel
	public static final byte RAM_ACCEL_BMSK = (byte)0x20;
	// flag for servo RAM decel
	public static final byte RAM_DECEL_BMSK = (byte)0x40;

	// ROM part types
	public static final byte PART_TYPE_EI_PART = 0;
	// ROM part types
	public static final byte PART_TYPE_DIGOUT = 1; // binary
																		// output
	// ROM part types
	public static final byte PART_TYPE_JUMP_SERVO = 2;
	// ROM part types
	public static final byte PART_TYPE_RAMP_SERVO = 3;
	// ROM part types
	public static final byte PART_TYPE_8SENSOR = 4;
	// ROM part types
	public static final byte PART_TYPE_QSENSOR = 5;

	// error codes on quad sensor
	public static final byte QSNS_ERR_BAD_TRANS = (byte)0x7f;
	// error codes on quad sensor
	public static final byte QSNS_ERR_OVERFLOW = (byte)0x80;

	// Absolute limits
	public static final int PHYS_MINPOS = 800;
	// Absolute limits
	public static final int PHYS_MAXPOS = 5400;
	// Servo values for initialization
	public static final int DEFAULT_MINPOS = -1400;
	// Servo values for initialization
	public static final int DEFAULT_MAXPOS = 1400;
	// Servo values for initialization
	public static final int DEFAULT_INITPOS = 0;
	// Servo values for initialization
	public static final int DEFAULT_P0POS = 3000;
	// Speed values
	public static final int DEFAULT_MAXSPD = 100;
	// Speed values
	public static final int MIN_MAXSPD = 1;
	// Speed values
	public static final int MAX_MAXSPD = 10000;
	// Accel/Decel values
	public static final int DEFAULT_ACCDEC = 10;
	// Accel/Decel values
	public static final int MIN_ACCDEC = 1;
	// Accel/Decel values
	public static final int MAX_ACCDEC = 10000;

	// Largest usbor_time value.
	public static final int MAX_USBOR_TIME = 65535;

	// Size of the configuration block.
	public static final int CONFIGURATION_SIZE = 1536;

	// **************************** OTHER STUFF *****************************
	/** Config flag: should the servo send ABSI data? */
	public static final byte CFG_FLG_ENABLE_ABSI_BMSK = (byte)0x80;
	/** Config flag: use decel field for stopping */
	public static final byte CFG_FLG_DECEL_ACCEL_DIFFER_BMSK = (byte)0x40;


}
