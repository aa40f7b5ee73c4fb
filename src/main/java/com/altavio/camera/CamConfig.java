package com.altavio.camera;

import com.altavio.internal.RbxFileNotFoundException;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.Token;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a container for information about cameras
 * in general. <p>
 * It is used to store the settings for all of the
 * cameras in the system in a single file.
 */
public class CamConfig {

	/**
	 * Version written to the root element of configuration
	 * files.
	 */
	static final String CAM_CONFIG_VER_STR = "1.1.0";

	/**
	 * Element and attribute names shared by CamConfigReader and CamConfigWriter. Several fields
	 * come in pairs, such as thresholdGain/thresholdFactor and minBlobPixels/minArea. The reader
	 * accepts either name of a pair, but the writer emits only one.
	 */
	final static Token ELEM_camConfig = new Token("camConfig");
	final static Token ATTR_version = new Token("version");
	final static Token ELEM_cam = new Token("camera");
	final static Token ELEM_name = new Token("name");
	final static Token ELEM_persistenceId = new Token("persistenceId");
	final static Token ELEM_brightObjects = new Token("brightObjects");
	final static Token ELEM_thresholdGain = new Token("thresholdGain");
	final static Token ELEM_thresholdFactor = new Token("thresholdFactor");
	final static Token ELEM_redGain = new Token("redGain");
	final static Token ELEM_greenGain = new Token("greenGain");
	final static Token ELEM_blueGain = new Token("blueGain");
	final static Token ELEM_redFactor = new Token("redFactor");
	final static Token ELEM_greenFactor = new Token("greenFactor");
	final static Token ELEM_blueFactor = new Token("blueFactor");
	final static Token ELEM_backgroundOrder = new Token("backgroundOrder");
	final static Token ELEM_bgPolyOrder = new Token("bgPolyOrder");
	final static Token ELEM_usbBandwidth = new Token("usbBandwidth");
	final static Token ELEM_minArea = new Token("minArea");
	final static Token ELEM_maxArea = new Token("maxArea");
	final static Token ELEM_minBlobPixels = new Token("minBlobPixels");
	final static Token ELEM_maxBlobPixels = new Token("maxBlobPixels");
	final static Token ELEM_sizeDiscrim = new Token("sizeDiscrim");
	final static Token ELEM_minBlobRatio = new Token("minBlobRatio");
	final static Token ELEM_boundarySamples = new Token("boundarySamples");
	final static Token ELEM_radialBoundarySamples = new Token("radialBoundarySamples");
	final static Token ELEM_maxFits = new Token("maxFits");
	final static Token ELEM_fitDisplayGain = new Token("fitDisplayGain");
	final static Token ELEM_colorScale = new Token("colorScale");

	/**
	 * The list of items.  This list is added to with the
	 * <u>addItem</u> function.
	 */
	private List itemList = new ArrayList();

	/**
	 * Add a configuration item to the configuration.
	 */
	synchronized void addItem(CamConfigItem item) {

		// Null items are dropped, so the list never holds null and the lookups below can
		// dereference each item.
		if (item == null)
			return;

		itemList.add(item);
	}

	/**
	 * Gets an item from the configuration by index.
	 */
	synchronized CamConfigItem getItem(int index) {
		// An index outside 0 to getItemCount()-1 throws IndexOutOfBoundsException.
		return (CamConfigItem )itemList.get(index);
	}

	/**
	 * Gets an item from the configuration by name.
	 */
	synchronized CamConfigItem getItemByName(String name) {

		for (int ii = 0; ii < itemList.size(); ii++) {
			CamConfigItem item = (CamConfigItem )itemList.get(ii);
			// Every stored item needs a non-null name. The first match wins, and a null argument
			// never matches.
			if (item.name.equals(name))
				return item;
		}

		return null;
	}

	/**
	 * Gets an item from the configuration by persistence
	 * identifier.
	 */
	synchronized CamConfigItem getItemByPersistenceId(String persistenceId) {

		for (int ii = 0; ii < itemList.size(); ii++) {
			CamConfigItem item = (CamConfigItem )itemList.get(ii);
			// Every stored item needs a non-null persistenceId; the first match wins.
			if (item.persistenceId.equals(persistenceId))
				return item;
		}

		return null;
	}

	/**
	 * Gets the number of items in the configuration.
	 */
	synchronized int getItemCount() {
		return itemList.size();
	}

	/**
	 * Gets an array of all the configuration items.
	 */
	synchronized CamConfigItem[] getItems() {

		// The returned array is a new snapshot, so later adds do not change it, but the items in
		// it are the live objects.
		CamConfigItem[] items = new CamConfigItem[itemList.size()];
		itemList.toArray(items);
		return items;
	}

	/**
	 * Get a camera configuration item for the given camera
	 * identifier.  If one exists it will be returned, or
	 * if it does not exist one will be created for it.
	 */
	synchronized CamConfigItem getOrCreateItem(String id) {

		// An existing item is matched on persistence id alone; its name is left as it is.
		CamConfigItem item = getItemByPersistenceId(id);
		if (item != null)
			return item;

		// The search starts at count + 1 and skips names already taken. With two items it tries
		// "Cam3", then "Cam4". The locks taken by the nested synchronized calls are reentrant.
		for (int ii = itemList.size() + 1; ; ii++) {
			String name = "Cam" + ii;
			if (getItemByName(name) == null) {
				item = new CamConfigItem(name, id);
				addItem(item);
				return item;
			}
		}
	}

	/**
	 * Reads an XML file describing a camera configuration.
	 */
	static CamConfig readCamConfig(String fileName)
		throws RbxFileNotFoundException,
			   RbxIOException {

		return CamConfigReader.read(fileName);
	}

	/**
	 * Writes the supplied configuration object to
	 * the specified file in XML format.
	 */
	static void writeCamConfig(CamConfig config, String fileName)
		throws RbxIOException {

		CamConfigWriter.write(config, fileName);
	}
}
