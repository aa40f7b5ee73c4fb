/*
 * Holds the XML tag and attribute names for the configuration format, plus two static tables keyed
 * by element tag: which attributes each element must carry and which child elements it may
 * contain. The static initializer fills both tables once at class load, and the two lookup methods
 * read them. A tag with no entry gets a shared empty array instead of null, so callers can loop
 * over the result without a null check.
 */
package com.altavio.usbor.config;

import java.util.HashMap;

/**
* Tags for XML configuration.
*/
public final class CfgXmlTags {

	/**
	 * The root element requires both name and id, and may contain only pod and parentServo
	 * children.
	 */
	public static final String ELEM_usborConfig = "usborConfig";
	public static final String ATTR_name = "name";
	public static final String ATTR_id = "id";
	
	public static final String ELEM_pod = "pod";
	
	public static final String ELEM_parentServo = "parentServo";
	public static final String ATTR_parent = "parent";
	
	public static final String ELEM_vtServo = "vtServo";
	public static final String ATTR_ver = "ver";
	
	public static final String ELEM_jumpServo = "jumpServo";
	
	public static final String ELEM_digout = "digout";
	
	public static final String ELEM_adcSensor = "adcSensor";
	
	public static final String ELEM_quadSensor = "quadSensor";
	
	/**
	 * Port is the one required attribute on each element allowed inside a pod: vtServo, jumpServo,
	 * digout, adcSensor and quadSensor.
	 */
	public static final String ATTR_port = "port";
	
	/**
	 * Each element from minpos through decel requires a type attribute.
	 */
	public static final String ELEM_minpos = "minpos";
	public static final String ELEM_maxpos = "maxpos";
	public static final String ELEM_initpos = "initpos";
	public static final String ELEM_p0pos = "p0pos";
	public static final String ELEM_maxspd = "maxspd";
	public static final String ELEM_accel = "accel";
	public static final String ELEM_decel = "decel";
	/**
	 * The on/off elements decelTracksAccel and absi require enabled, while maxLow and minHigh
	 * require value.
	 */
	public static final String ELEM_decelTracksAccel = "decelTracksAccel";
	public static final String ELEM_absi = "absi";
	public static final String ELEM_maxLow = "maxLow";
	public static final String ELEM_minHigh = "minHigh";
	
	public static final String ATTR_type = "type";
	
	public static final String ATTR_enabled = "enabled";
	public static final String ATTR_value = "value";
	
	public static final String OPT_var = "var";
	public static final String OPT_fixed = "fixed";
	
	public static final String ATTR_displayNdx = "displayNdx";
	
	// DEPRECATED ELEMENTS (for backwards compat) 
	public static final String ELEM_abcel_deprecated = "abcel";
	/**
	 * absI and accelEqualsDecel carry the same required enabled attribute as absi and
	 * decelTracksAccel. abcel is an allowed servo child but has no required-attribute entry, so it
	 * needs none.
	 */
	public static final String ELEM_absI_deprecated = "absI";
	public static final String ELEM_accelEqualsDecel_deprecated = "accelEqualsDecel";
	public static final String ATTR_inheritFrom_deprecated = "inheritFrom";

	//	 Allowed children and required attributes
	
	private static HashMap REQUIRED_ATTRS;
	/**
	 * Raw maps whose values are String arrays, so each lookup has to cast.
	 */
	private static HashMap ALLOWED_CHILDREN;
	
	/**
	 * Shared zero-length result for tags that have no table entry.
	 */
	private static String[] EMPTY_STRING_ARRAY = new String[0];
	
	private CfgXmlTags() {}
	
	static {
		// Init maps
		REQUIRED_ATTRS = new HashMap();
		ALLOWED_CHILDREN = new HashMap();
		
		REQUIRED_ATTRS.put(ELEM_usborConfig, new String[] { ATTR_name, ATTR_id } );
		// An empty array gives the same result as a missing entry, but it lists pod explicitly.
		REQUIRED_ATTRS.put(ELEM_pod, new String[] { } );
		REQUIRED_ATTRS.put(ELEM_parentServo, new String[] { ATTR_name } );
		REQUIRED_ATTRS.put(ELEM_vtServo, new String[] { ATTR_port } );
		REQUIRED_ATTRS.put(ELEM_jumpServo, new String[] { ATTR_port } );
		REQUIRED_ATTRS.put(ELEM_digout, new String[] { ATTR_port } );
		REQUIRED_ATTRS.put(ELEM_adcSensor, new String[] { ATTR_port } );
		REQUIRED_ATTRS.put(ELEM_quadSensor, new String[] { ATTR_port } );
		REQUIRED_ATTRS.put(ELEM_minpos, new String[] { ATTR_type } );
		REQUIRED_ATTRS.put(ELEM_maxpos, new String[] { ATTR_type } );
		REQUIRED_ATTRS.put(ELEM_initpos, new String[] { ATTR_type } );
		REQUIRED_ATTRS.put(ELEM_p0pos, new String[] { ATTR_type } );
		REQUIRED_ATTRS.put(ELEM_maxspd, new String[] { ATTR_type } );
		REQUIRED_ATTRS.put(ELEM_accel, new String[] { ATTR_type } );
		REQUIRED_ATTRS.put(ELEM_decel, new String[] { ATTR_type } );
		REQUIRED_ATTRS.put(ELEM_decelTracksAccel, new String[] { ATTR_enabled } );
		REQUIRED_ATTRS.put(ELEM_accelEqualsDecel_deprecated, new String[] { ATTR_enabled } );
		REQUIRED_ATTRS.put(ELEM_absi, new String[] { ATTR_enabled } );
		REQUIRED_ATTRS.put(ELEM_absI_deprecated, new String[] { ATTR_enabled } );
		REQUIRED_ATTRS.put(ELEM_maxLow, new String[] { ATTR_value } );
		REQUIRED_ATTRS.put(ELEM_minHigh, new String[] { ATTR_value } );
		
		ALLOWED_CHILDREN.put(ELEM_usborConfig, new String[] { ELEM_pod, ELEM_parentServo } );
		ALLOWED_CHILDREN.put(ELEM_pod, new String[] { ELEM_vtServo, ELEM_jumpServo, ELEM_digout, ELEM_adcSensor, ELEM_quadSensor } );
		{
		    // One array instance is stored under both parentServo and vtServo, so the two always
		    // accept the same children, deprecated tags included.
		    String[] srvAll = new String[] { ELEM_minpos, ELEM_maxpos, ELEM_initpos, ELEM_p0pos, ELEM_maxspd, ELEM_accel, ELEM_decel, ELEM_abcel_deprecated, ELEM_decelTracksAccel, ELEM_accelEqualsDecel_deprecated, ELEM_absi, ELEM_absI_deprecated };
			ALLOWED_CHILDREN.put(ELEM_parentServo, srvAll );
			ALLOWED_CHILDREN.put(ELEM_vtServo, srvAll);
		}
		// jumpServo takes only position limits and absi, with no speed or acceleration children
		// and no deprecated absI.
		ALLOWED_CHILDREN.put(ELEM_jumpServo, new String[] { ELEM_minpos, ELEM_maxpos, ELEM_initpos, ELEM_p0pos, ELEM_absi } );
		ALLOWED_CHILDREN.put(ELEM_digout, new String[] { ELEM_absi, ELEM_absI_deprecated } );
		// adcSensor allows no child elements.
		ALLOWED_CHILDREN.put(ELEM_adcSensor, new String[0] );
		ALLOWED_CHILDREN.put(ELEM_quadSensor, new String[] { ELEM_maxLow, ELEM_minHigh } );
	}
	
	
	/**
	 * Returns the stored array itself, not a copy, so writing into it changes the table for every
	 * later caller. For example, "quadSensor" gives {maxLow, minHigh}, while "minpos" or null
	 * gives the empty array.
	 */
	public static String[] getAllowedElems(String elemTag) {
		String[] allowed = (String[]) ALLOWED_CHILDREN.get(elemTag);
		if (allowed == null)
			allowed = EMPTY_STRING_ARRAY;
			
		return allowed;
	}
	
	/**
	 * Behaves like getAllowedElems: "vtServo" gives {port}, and an unmapped tag such as "abcel"
	 * gives the empty array.
	 */
	public static String[] getRequiredAttrs(String elemTag) {
		String[] reqd = (String[]) REQUIRED_ATTRS.get(elemTag);
		if (reqd == null)
			reqd = EMPTY_STRING_ARRAY;
			
		return reqd;
	}
	
	
}
