package com.altavio.nexway.gui;

import com.altavio.nexway.Cam;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Title: CamDetailPanel</p>
 * <p>Description: Displays detailed information about a specific Cam.</p>
 * <p>The following information is displayed: <ul>
 *   <li>name</li>
 *   <li>average representor response time</li>
 *   </ul>
 */
public class CamDetailPanel extends RbxDetailPanel
{
	/**
	 * The Cam whose information is currently displayed.
	 */
	private final Cam cam;

	/**
	 * Displays the name of the displayed Cam.
	 */
	JLabel lblCamName = new JLabel();

	/**
	 * Displays the average representor response time for the displayed Cam's
	 * representor.
	 */
	JLabel lblResponseTime = new JLabel();

	/**
	 * Inner panel.
	 */
	JPanel pnlInner = new JPanel();

	/**
	 * Constructs a panel showing detail about a given Cam.
	 * <br>If the Cam is non-null, refresh() is called at the end of
	 * construction.
	 */
	public CamDetailPanel(Cam theCam)
	{
		cam = theCam;

		try {jbInit();} catch(Exception e) {e.printStackTrace();}

		if (theCam != null)
		{
			// The name is set only here; refresh updates only the response time.
			lblCamName.setText(theCam.getName());
			refresh();
		}
	}

	public CamDetailPanel()
	{
		this(null);
	}

	private void jbInit() throws Exception
	{
		setTitle("Camera Detail");
		addDetailItem("Name:", lblCamName);
		// The leading space separates the number from its unit.
		JLabel lblMsec = new JLabel(" msec");
		Box box = Box.createHorizontalBox();
			box.add(lblResponseTime);
			box.add(lblMsec);
		addDetailItem("Avg Rep Response Time:", box);

		finishDetailItems();
	}

	public void refresh()
	{
		// With no cam, the response-time label stays empty.
		if (cam != null)
			lblResponseTime.setText(String.valueOf(cam.getRepResponseTimeMs()));
	}
}
