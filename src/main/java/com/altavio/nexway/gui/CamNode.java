package com.altavio.nexway.gui;

import com.altavio.nexway.Cam;
import com.altavio.nexway.NexusConnection;

/**
 * <p>Title: CamNode</p>
 * <p>Description: Tree node representing a Cam, with a CamDetailPanel as its
 * detail panel.</p>
 */

class CamNode extends RbxNode
{
	CamNode(Cam theCam)
	{
		super(theCam);

		// Register the detail panel under a key unique to this node
		NexusConnection n = theCam.getNexusConnection();
		// Appending the next id keeps the key unique, even for two nodes built for the same cam
		// and connection.
		String key = n.toString() + theCam.toString() + RbxNode.getNextId();
		CamDetailPanel detail = new CamDetailPanel(theCam);
		setDetailPanel(key, detail);
	}

	/**
	 * Gets the Cam which corresponds to this node.
	 * <br>Convenience method: typecasts and calls <code>getRbxObject()</code>.
	 */
	Cam getCam()
	{
		return (Cam) getRbxObject();
	}
}
