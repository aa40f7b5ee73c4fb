package com.altavio.nexway;

import com.altavio.internal.RbxList_cp;

/**
 * A PodShoppingList allows you to check on multiple items with a simple 
 * method call.
 */

public class PodShoppingList
{
	private static final int[] EMPTY_INT_ARRAY = new int[0];

	private final PodImage pod;
	/**
	 * Once true, every add* call throws IllegalStateException, and finalizeSetup_internal returns
	 * at once.
	 */
	private boolean		  preventChanges = false;

	private boolean doScriptingInfo;
	private ScriptingInfo scriptingData;

	// RbxLists used for building purposes
	private RbxList_cp digoutList = new RbxList_cp();
	private RbxList_cp sensorList = new RbxList_cp();
	private RbxList_cp servoList  = new RbxList_cp();
	private RbxList_cp propList   = new RbxList_cp();
	/**
	 * Counts the frequent properties (0 and 11), which always sit at the head of propList.
	 * freqProps copies exactly this prefix.
	 */
	private int freqPropCount  = 0;

	// Checklist items
	private DigoutImage[] digouts;
	private SensorImage[] sensors;
	private ServoImage[]  servos;
	private int[] allProps;
	private int[] freqProps;

	// Expected mods
	private int[] digoutMods;
	private int[] sensorMods;
	private int[][] propMods;
	/**
	 * These start at 0. A refresh fills data only when the pod's current counter differs, so if
	 * the pod's counter is still 0, the first refresh reports nothing.
	 */
	private int digUpdateMod;
	private int snsUpdateMod;
	private int rareSrvPropUpdateMod;

	/**
	 * Sized once in finalizeSetup_internal. Callers passing their own table must make it at least
	 * this long.
	 */
	private int[] digoutUpdateTable;
	private int[] sensorUpdateTable;
	private int[] propUpdateTable;

	PodShoppingList
		(PodImage thePod)
	{
		pod = thePod;
	}

	// ------------------------------------------------
	// adding items 

	/** adds all digouts to the shopping list */
	public synchronized void addAllDigouts()
	{
		throwIfChangePrevented();

		int numDigouts = pod.getDigoutCount();
		// Digout, sensor and servo IDs are 1-based, up to the pod's count inclusive.
		for (int id=1; id<=numDigouts; id++) {
			addDigout(id);
		}
	}

	/** adds all sensors to the shopping list */
	public synchronized void addAllSensors()
	{
		throwIfChangePrevented();

		int numSensors = pod.getSensorCount();
		for (int id=1; id<=numSensors; id++) {
			addSensor(id);
		}
	}

	/** adds all servo properties to the shopping list */
	public synchronized void addAllServoProperties()
	{
		throwIfChangePrevented();

		// This local shadows the field allProps, which is filled only at finalize.
		int[] allProps = ServoProperty.getAll();
		for (int ii=0; ii<allProps.length; ii++) {
			addServoProperty( allProps[ii] );
		}
	}

	/** adds all servos to the shopping list */
	public synchronized void addAllServos()
	{
		throwIfChangePrevented();

		int numServos = pod.getServoCount();
		for (int id=1; id<=numServos; id++) {
			addServo(id);
		}
	}

	/**
	 * adds a digout to the list.<br>
	 * NOTE: Adds are not cumulative.  Multiple calls with the same id will result in one DigoutImage.
	 */
	public synchronized void addDigout
		(int digoutId)
	{
		throwIfChangePrevented();
		if ((digoutId < 1) || (digoutId > pod.getDigoutCount())) {
			throw new IndexOutOfBoundsException ("Invalid digout ID: " + digoutId);
		}
		DigoutImage dig = (DigoutImage) pod.getDigout(digoutId);
		if (!digoutList.contains(dig)) {
			digoutList.add(dig);
		}
	}

	/**
	 * reserves space in the Checklist for scripting info.<br>
	 * NOTE: Adds are not cumulative.
	 */
	public synchronized void addScriptingInfo
		()
	{
		throwIfChangePrevented();
		doScriptingInfo = true;
	}

	/**
	 * adds a sensor.<br>
	 * NOTE: Adds are not cumulative.  Multiple calls with the same id will result in one SensorImage.
	 */
	public synchronized void addSensor
		(int sensorId)
	{
		throwIfChangePrevented();
		if ((sensorId < 1) || (sensorId > pod.getSensorCount())) {
			throw new IndexOutOfBoundsException ("Invalid sensor ID: " + sensorId);
		}
		SensorImage sensor = (SensorImage) pod.getSensor(sensorId);
		if (!sensorList.contains(sensor)) {
			sensorList.add(sensor);
		}
	}

	/**
	 * adds a servo.<br>
	 * NOTE: Adds are not cumulative.  Multiple calls with the same id will result in one ServoImage.<br>
	 */
	public synchronized void addServo
		(int servoId)
	{
		throwIfChangePrevented();
		if ((servoId < 1) || (servoId > pod.getServoCount())) {
			throw new IndexOutOfBoundsException ("Invalid servo ID: " + servoId);
		}
		ServoImage srv = (ServoImage) pod.getServo(servoId);
		if (!servoList.contains(srv)) {
			servoList.add(srv);
		}
	}

	/**
	 * adds a property to each servo.<br>
	 * NOTE: Adds are not cumulative.  Multiple calls with the same ID will result in one entry for each servo.<br>
	 */
	public synchronized void addServoProperty
		(int prop)
	{
		throwIfChangePrevented();
		// Accepts 0 through ServoProperty.getCount() - 1.
		if ((prop < 0) || (prop >= ServoProperty.getCount())) {
			throw new IllegalArgumentException("Invalid servo property: " + prop);
		}

		// search for the prop (sucks to be O(n), but we only expect to be called
		// O(n) times so we're still roughly linear)
		boolean contains = false;
		int siz = propList.size();
		for (int ii=0; ii<siz; ii++) {
			if (((PropNdx)propList.get(ii)).ndx == prop) {
				contains = true;
				break;
			}
		}

		if (!contains) {
			// put the frequently checked properties at the head of the list since
			// we do update checks more frequently on them
			int insNdx;
			// Each frequent property is inserted at index 0, so all of them stay ahead of the
			// others, in reverse order of adding. freqProps depends on that prefix.
			if ((prop == ServoProperty.POS) || (prop == ServoProperty.ABSI)) {
				insNdx = 0;
				freqPropCount++;
			} else {
				insNdx = propList.size();
			}
			propList.add(insNdx, new PropNdx(prop));
		}
	}

	// ------------------------------------------------
	// completing the list 

	private ScriptingInfo fillScriptingInfo
		() throws IllegalStateException
	{
		// Finalizing first makes sure scriptingData exists whenever addScriptingInfo was called
		// before setup was frozen.
		finalizeSetup_internal();
		if (!doScriptingInfo) {
			throw new IllegalStateException("Scripting info not enabled.");
		}
		pod.fillChecklist(scriptingData);	
		return scriptingData;
	}

	public synchronized void finalizeSetup
		()
	{
		finalizeSetup_internal();
	}

	/**
	 * Idempotent: only the first call does the work. It turns the lists into arrays and then nulls
	 * them, so later adds must be stopped by throwIfChangePrevented before they touch a list.
	 */
	private void finalizeSetup_internal
		()
	{
		if (preventChanges) {
			return;
		}

		servos = new ServoImage[servoList.size()];
		servoList.copyInto(servos);
		servoList.clear();
		servoList = null;

		// extract the properties 
		allProps = new int[propList.size()];
		for (int ii=0; ii<allProps.length; ii++) {
			 allProps[ii] = ((PropNdx)propList.get(ii)).ndx;
		}
		propList.clear();
		propList = null;

		freqProps = new int[freqPropCount];
		for (int ii=0; ii<freqPropCount; ii++) {
			 freqProps[ii] = allProps[ii];
		}

		digouts = new DigoutImage[digoutList.size()];
		digoutList.copyInto(digouts);
		digoutList.clear();
		digoutList = null;

		sensors = new SensorImage[sensorList.size()];
		sensorList.copyInto(sensors);
		sensorList.clear();
		sensorList = null;

		// One row per servo and one column per property, each holding the last mod seen for that
		// pair.
		propMods = new int[servos.length][allProps.length];
		// Three ints per servo-property pair. For example, 2 servos with 4 properties give 24
		// entries; an empty list gives 0.
		int tblSiz = (servos.length * allProps.length) * 3;
		propUpdateTable = new int[tblSiz];

		digoutMods = new int[digouts.length];
		// Two ints per digout, so 3 digouts give 6 entries.
		tblSiz = digouts.length * 2;
		digoutUpdateTable = new int[tblSiz];

		sensorMods = new int[sensors.length];
		tblSiz = sensors.length * 2;
		sensorUpdateTable = new int[tblSiz];

		if (doScriptingInfo) {
			scriptingData = new ScriptingInfo();
		}

		preventChanges = true;
	}

	// ------------------------------------------------
	// Retrieve methods

	public synchronized int getDigoutTableSize
		()
	{
		finalizeSetup_internal();
		return digoutUpdateTable.length;
	}

	/**
	 * Not synchronized; pod is final and set in the constructor.
	 */
	public Pod getPod
		()
	{
		return pod;
	}

	public synchronized int getSensorTableSize
		()
	{
		finalizeSetup_internal();
		return sensorUpdateTable.length;
	}

	public synchronized int getServoPropTableSize
		()
	{
		finalizeSetup_internal();
		return propUpdateTable.length;
	}

	/**
	 * Refreshes the digout property values. Fills in a newly created tbl with values
	 * from the pod and returns it.
	 */
	public synchronized int[] refreshDigouts
		()
	{
		finalizeSetup_internal();
		// Fills the internal table, then returns a copy of only the filled prefix. The result is
		// an empty array when nothing changed.
		int tblSiz = refreshDigouts(digoutUpdateTable);

		int[] resultTbl = new int[tblSiz];
		System.arraycopy(digoutUpdateTable, 0, resultTbl, 0, tblSiz);
		return resultTbl;
	}

	/**
	 * Refreshes the digout property values. Fills in an existing tbl with values
	 * from the pod and returns the # of items that were updated.
	 */
	public synchronized int refreshDigouts
		(int[] resultTbl)
	{
		finalizeSetup_internal();

		if (resultTbl == null) throw new NullPointerException("Result table cannot be null");
		if (resultTbl.length < digoutUpdateTable.length) {
			throw new ArrayIndexOutOfBoundsException("Result table too small");
		}

		int tblSiz;
		int currDigMod = pod.getDigoutUpdateMod();
		// Refills only when the pod's digout counter has moved since the last call. Otherwise 0 is
		// returned and resultTbl is left as it was.
		if (digUpdateMod != currDigMod) {
			digUpdateMod = currDigMod;
			tblSiz = pod.fillChecklist(digouts, digoutMods, resultTbl);
		} else {
			tblSiz = 0;
		}
		return tblSiz;
	}

	public synchronized void refreshScriptingInfo(ScriptingInfo scriptInfo){
		// Locks the target while copying, so its synchronized getters never see a half-copied
		// state. The lock order is this list first, then scriptInfo.
		synchronized(scriptInfo){
			// Objects whose isUpdatable() returns false are rejected before any data is fetched.
			if(scriptInfo.isUpdatable()){
				fillScriptingInfo().copyInto(scriptInfo);
			}
			else{
				throw new IllegalArgumentException("The specified ScriptingInfo object does not allow updates (read-only).");
			}
		}
	}

	public synchronized ScriptingInfo refreshScriptingInfo(){
		return fillScriptingInfo().createCopy();
	}
	/**
	 * Refreshes the sensor property values. Fills in a newly created tbl with values
	 * from the pod and returns it.
	 */
	public synchronized int[] refreshSensors
		()
	{
		finalizeSetup_internal();
		int tblSiz = refreshSensors(sensorUpdateTable);

		int[] resultTbl = new int[tblSiz];
		System.arraycopy(sensorUpdateTable, 0, resultTbl, 0, tblSiz);
		return resultTbl;
	}

	/**
	 * Refreshes the sensor property values. Fills in an existing tbl with values
	 * from the pod and returns the # of items that were filled in.
	 */
	public synchronized int refreshSensors
		(int[] resultTbl)
	{
		finalizeSetup_internal();

		if (resultTbl == null) throw new NullPointerException("Result table cannot be null");
		if (resultTbl.length < sensorUpdateTable.length) {
			throw new ArrayIndexOutOfBoundsException("Result table too small");
		}

		int tblSiz;
		int currSnsMod = pod.getSensorUpdateMod();
		if (snsUpdateMod != currSnsMod) {
			snsUpdateMod = currSnsMod;
			tblSiz = pod.fillChecklist(sensors, sensorMods, resultTbl);
		} else {
			tblSiz = 0;
		}
		return tblSiz;
	}

	/**
	 * Refreshes the servo property values. Fills in a newly created tbl with values
	 * from the pod and returns it.
	 */
	public synchronized int[] refreshServoProps
		()
	{
		finalizeSetup_internal();
		int tblSiz = refreshServoProps(propUpdateTable);

		int[] resultTbl = new int[tblSiz];
		System.arraycopy(propUpdateTable, 0, resultTbl, 0, tblSiz);
		return resultTbl;
	}

	/**
	 * Refreshes the servo property values. Fills in an existing tbl with values
	 * from the pod and returns the # of items that were filled in.
	 */
	public synchronized int refreshServoProps
		(int[] resultTbl)
	{
		finalizeSetup_internal();

		if (resultTbl == null) throw new NullPointerException("Result table cannot be null");
		if (resultTbl.length < propUpdateTable.length) {
			throw new ArrayIndexOutOfBoundsException("Result table too small");
		}

		int currRareMod = pod.getRareServoPropUpdateMod();
		int[] targetProps;
		// When the rare counter has moved, all properties are checked; otherwise only the frequent
		// ones are. Unlike digouts and sensors, the pod is asked on every call.
		if (rareSrvPropUpdateMod != currRareMod) {
			rareSrvPropUpdateMod = currRareMod;
			targetProps = allProps;
		} else {
			targetProps = freqProps;
		}

		return pod.fillChecklist(servos, targetProps, propMods, resultTbl);
	}

	// ------------------------------------------------

	private void throwIfChangePrevented
		()
	{
		if (preventChanges) {
			throw new IllegalStateException(
					"Cannot make changes to checklist after setup has been finalized.");
		}
	}

	// ------------------------------------------------
	// Inner classes

	private class PropNdx
	{
		/**
		 * Holds a servo property index so that propList stores objects rather than ints.
		 */
		int ndx;

		private PropNdx
			(int theNdx)
		{
			ndx = theNdx;
		}
	}
}
