/*
 * Parses a camera configuration XML document into a CamConfig, creating one CamConfigItem per
 * camera element. The static read methods build a parser over a reader or a file and call
 * parseCamConfig. That method checks the root element, then reads each camera's child elements
 * into local name, id and bandwidth variables and a fresh NexusCognitionParams before adding an
 * item. Numeric settings are clamped with limitValue against minimum and maximum parameter sets,
 * and several settings accept either of two element names. Parse failures reach callers as
 * RbxIOException.
 */
package com.altavio.camera;

import com.altavio.internal.ParseError;
import com.altavio.internal.RbxFileNotFoundException;
import com.altavio.internal.RbxFileReader;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.RbxParseException;
import com.altavio.internal.RbxReader;
import com.altavio.internal.Token;
import com.altavio.internal.xml.AbstractXmlParser;
import com.altavio.vision.NexusCognitionParams;

/**
 * Reads Camera configuration information.
 */
public class CamConfigReader extends AbstractXmlParser {

	private CamConfigReader(RbxReader reader) {
		super(reader);
		// Allows XML comments in the document, such as the one the writer puts before the root
		// element.
		setCommentsAllowed(true);
	}

	/**
	 * Clamps val into the range min to max. With min 0 and max 10, an input of 15 gives 10, -3
	 * gives 0 and 7 stays 7. The lower bound is tested first, so min wins if the bounds are
	 * reversed.
	 */
	private static float limitValue(float val, float min, float max) {

		float result = val;

		if (val < min)
			result = min;
		else if (val > max)
			result = max;

		return result;
	}

	/**
	 * Integer form of the same clamp, used for the counts, the orders and the USB bandwidth.
	 */
	private static int limitValue(int val, int min, int max) {

		int result = val;

		if (val < min)
			result = min;
		else if (val > max)
			result = max;

		return result;
	}

	// This function begins parsing at the root element.
	private CamConfig parseCamConfig()
		throws RbxIOException, RbxParseException {

		// The root element must be camConfig; any other root stops the parse with an error.
		Token rootElem = parseBeginDocSkipProlog();
		if (!rootElem.matches(CamConfig.ELEM_camConfig))
			throwError(ParseError.XML_INVALID_ROOT_ELEMENT, rootElem);

		// The version attribute is optional, so ver may be null. It is consulted only in the
		// fitDisplayGain case below, where the null-safe equals treats a missing version as not
		// 1.0.0.
		String ver = parseGetOptionalAttrStr(CamConfig.ATTR_version);

		parseDemandEndOpenElem();

		CamConfig data = new CamConfig();

		// These bound sets serve every clamp below; they are built once per document and only
		// read.
		NexusCognitionParams mins = new NexusCognitionParams(NexusCognitionParams.getMinimums());
		NexusCognitionParams maxs = new NexusCognitionParams(NexusCognitionParams.getMaximums());

		for (;;) {
			// Returns null at the closing camConfig tag, which ends the loop. Any element other
			// than camera raises an unexpected-element error.
			Token elemTag = parseDemandInnerElemOrClose(CamConfig.ELEM_camConfig);
			if (elemTag == null)
				break;

			// These are reset for each camera so that values never leak from one entry into the
			// next. A camera without a usbBandwidth element keeps the default.
			String name = null;
			String persistenceId = null;
			int usbBandwidth = CamConfigItem.DEFAULT_USB_BANDWIDTH;

			NexusCognitionParams vp = new NexusCognitionParams();

			if (elemTag.matches(CamConfig.ELEM_cam)) {
				parseDemandEndOpenElem();
				do {
					// Reads the camera's children in any order until its close tag. A child that
					// appears again later overrides the earlier value.
					elemTag = parseDemandInnerElemOrClose(CamConfig.ELEM_cam);
					if (elemTag != null) {
						if (elemTag.matches(CamConfig.ELEM_name)) {
							parseDemandEndOpenElem();
							name = parseDemandPCDataStr();
							parseDemandCloseElem(CamConfig.ELEM_name);
						}
						else if (elemTag.matches(CamConfig.ELEM_persistenceId)) {
							parseDemandEndOpenElem();
							persistenceId = parseDemandPCDataStr();
							parseDemandCloseElem(CamConfig.ELEM_persistenceId);
						}
						else if (elemTag.matches(CamConfig.ELEM_brightObjects)) {
							parseDemandEndOpenElem();
							String tf = parseDemandPCDataStr();
							// Only the text "true", in any letter case, gives true; anything else,
							// including empty text, gives false.
							vp.setBrightObjects("true".equalsIgnoreCase(tf));
							parseDemandCloseElem(CamConfig.ELEM_brightObjects);
						}
						else if (elemTag.matches(CamConfig.ELEM_thresholdGain) || elemTag.matches(CamConfig.ELEM_thresholdFactor)) {
							// Either the thresholdGain or the thresholdFactor name is accepted. A
							// value outside the bounds is stored as the nearer bound.
							Token tag = (Token )elemTag.clone();
							parseDemandEndOpenElem();
							float f = parseDemandPCDataFloat();
							vp.setThresholdGain(limitValue(f, mins.getThresholdGain(), maxs.getThresholdGain()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_redGain) || elemTag.matches(CamConfig.ELEM_redFactor)) {
							// The red, green and blue gains follow the same clamp pattern, each
							// accepting either a Gain or a Factor element name.
							Token tag = (Token )elemTag.clone();
							parseDemandEndOpenElem();
							float f = parseDemandPCDataFloat();
							vp.setRedGain(limitValue(f, mins.getRedGain(), maxs.getRedGain()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_greenGain) || elemTag.matches(CamConfig.ELEM_greenFactor)) {
							Token tag = (Token )elemTag.clone();
							parseDemandEndOpenElem();
							float f = parseDemandPCDataFloat();
							vp.setGreenGain(limitValue(f, mins.getGreenGain(), maxs.getGreenGain()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_blueGain) || elemTag.matches(CamConfig.ELEM_blueFactor)) {
							Token tag = (Token )elemTag.clone();
							parseDemandEndOpenElem();
							float f = parseDemandPCDataFloat();
							vp.setBlueGain(limitValue(f, mins.getBlueGain(), maxs.getBlueGain()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_bgPolyOrder) || elemTag.matches(CamConfig.ELEM_backgroundOrder)) {
							Token tag = (Token )elemTag.clone();	// Copy the tag so the matching close element can be demanded, whichever name was used.
							parseDemandEndOpenElem();
							int i = parseDemandPCDataInt();
							vp.setBgPolyOrder(limitValue(i, mins.getBgPolyOrder(), maxs.getBgPolyOrder()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_minBlobPixels) || elemTag.matches(CamConfig.ELEM_minArea)) {
							Token tag = (Token )elemTag.clone();	// Copy the tag so the matching close element can be demanded, whichever name was used.
							parseDemandEndOpenElem();
							int i = parseDemandPCDataInt();
							vp.setMinBlobPixels(limitValue(i, mins.getMinBlobPixels(), maxs.getMinBlobPixels()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_maxBlobPixels) || elemTag.matches(CamConfig.ELEM_maxArea)) {
							Token tag = (Token )elemTag.clone();	// Copy the tag so the matching close element can be demanded, whichever name was used.
							parseDemandEndOpenElem();
							int i = parseDemandPCDataInt();
							vp.setMaxBlobPixels(limitValue(i, mins.getMaxBlobPixels(), maxs.getMaxBlobPixels()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_minBlobRatio) || elemTag.matches(CamConfig.ELEM_sizeDiscrim)) {
							Token tag = (Token )elemTag.clone();	// Copy the tag so the matching close element can be demanded, whichever name was used.
							parseDemandEndOpenElem();
							float f = parseDemandPCDataFloat();
							vp.setMinBlobRatio(limitValue(f, mins.getMinBlobRatio(), maxs.getMinBlobRatio()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_radialBoundarySamples) || elemTag.matches(CamConfig.ELEM_boundarySamples)) {
							Token tag = (Token )elemTag.clone();	// Copy the tag so the matching close element can be demanded, whichever name was used.
							parseDemandEndOpenElem();
							parseDemandPCDataInt();
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_maxFits)) {
							Token tag = (Token )elemTag.clone();	// Copy the tag so the matching close element can be demanded.
							parseDemandEndOpenElem();
							int i = parseDemandPCDataInt();
							vp.setMaxFits(limitValue(i, mins.getMaxFits(), maxs.getMaxFits()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_fitDisplayGain) || elemTag.matches(CamConfig.ELEM_colorScale)) {
							Token tag = (Token )elemTag.clone();	// Copy the tag so the matching close element can be demanded, whichever name was used.
							parseDemandEndOpenElem();
							int i = parseDemandPCDataInt();
							// A version 1.0.0 file holding 18000 gets the current default instead.
							if ((i == 18000) && ("1.0.0".equals(ver)))
								i = NexusCognitionParams.getDefaults().getFitDisplayGain();
							// The legacy value is swapped first and then clamped like every other
							// setting, so the substituted default also passes through the bounds.
							vp.setFitDisplayGain(limitValue(i, mins.getFitDisplayGain(), maxs.getFitDisplayGain()));
							parseDemandCloseElem(tag);
						}
						else if (elemTag.matches(CamConfig.ELEM_usbBandwidth)) {
							parseDemandEndOpenElem();
							usbBandwidth = parseDemandPCDataInt();
							// Bounded by the Cam constants rather than by the vision parameter
							// sets.
							usbBandwidth = limitValue(usbBandwidth, Cam.MIN_USB_BANDWIDTH, Cam.MAX_USB_BANDWIDTH);
							parseDemandCloseElem(CamConfig.ELEM_usbBandwidth);
						}
						else {
							// Unknown children are skipped by reading their text and then their
							// matching close tag, so they must hold only text content.
							Token tagCopy = (Token )elemTag.clone();
							parseDemandEndOpenElem();
							parseDemandPCDataStr();
							parseDemandCloseElem(tagCopy);
						}
					}
				} while (elemTag != null);

				// A camera is kept only when both a name and a persistence id were given and
				// neither is already used by an earlier entry. For duplicates, the first entry in
				// the file wins and later ones are dropped without error.
				if (name != null && persistenceId != null) {
					CamConfigItem existingItem = data.getItemByName(name);
					if (existingItem == null) {
						existingItem = data.getItemByPersistenceId(persistenceId);
						if (existingItem == null) {
							CamConfigItem item = new CamConfigItem(name, persistenceId);
							item.usbBandwidth = usbBandwidth;
							item.visionParams = vp;
							data.addItem(item);
						}
					}
				}
			}
			else
				throwError(ParseError.XML_UNEXPECTED_ELEMENT, elemTag);
		}

		// The result may hold no items if the root contained no usable cameras.
		return data;
	}

	/**
	 * Reads configuration data from the specified reader.
	 */
	static CamConfig read(RbxReader reader)
		throws RbxIOException {

		try {
			CamConfigReader parser = new CamConfigReader(reader);
			return parser.parseCamConfig();
		}
		catch (RbxParseException ex) {
			// Parse errors keep only their message, so callers handle a single exception type for
			// both I/O failures and malformed content.
			throw new RbxIOException(ex.getMessage());
		}
	}

	/**
	 * Reads configuration data from the specified file.
	 */
	static CamConfig read(String fileName)
	  throws RbxFileNotFoundException,
			 RbxIOException {

		// The reader is closed in the finally block whether parsing succeeds or throws.
		RbxFileReader fr = new RbxFileReader(fileName);
		try {
			return read(fr);
		}
		finally {
			fr.close();
		}
	}
}
