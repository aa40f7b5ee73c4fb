package com.altavio.nexway.gui;

import com.altavio.RbxGhostException;
import com.altavio.internal.ui.AbstractCognitFrame;
import com.altavio.nexway.Cam;
import com.altavio.nexway.Cognit;
import com.altavio.nexway.CognitionParams;
import com.altavio.nexway.NexusConnection;
import com.altavio.nexway.Nexway;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;

import javax.swing.Timer;

/**
 * Cognit frame which is tied to a particular Cam.
 * <p>What makes CamCognitFrame's special is the availability of
 * <code>setCam()</code> methods which cause the frame's contents to
 * be based on information from the given camera.</p>
 */
public class CamCognitFrame extends AbstractCognitFrame
{
	/**
	 * Object used to pump rgb image and cognit data from the Cam.
	 * <br>The timer is used to request rgb and cognitions as necessary while
	 * the cam frame is shown.
	 */
	private final Timer pumpTimer = new Timer(200, new PumpTimerHandler());

	/**
	 * Object which periodically looks up and validates the camera while
	 * the cognit frame is shown.
	 */
	private final Timer validateCamTimer = new Timer(500, new ValidateCamTimerHandler());

	/**
	 * The connection to the Nexway which is associated with this cam frame.
	 */
	private Nexway nexway = null;

	/**
	 * The Cam to display
	 */
	private Cam cam = null;

	/**
	 * The cognition params modification counter recorded by the most recent
	 * refresh in refreshActiveCognitionParams().  Used to avoid unnecessary
	 * calls to setActiveCognitionParams().
	 */
	private int prevCogParamsMod = 0;

	///////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Creates a new CamFrame without a Cam.
	 */
	public CamCognitFrame()
	{
		this(null);
	}

	/**
	 * Creates a new CamFrame for the given cam.
	 */
	public CamCognitFrame(Cam theCam)
	{
		// init runs first so the listener and validation timer exist, whether or not a cam is
		// found.
		init();
		setCam(theCam);
	}

	/**
	 * Creates a new CamFrame for a named camera on the specified Nexway.
	 */
	public CamCognitFrame(Nexway theNexway, String theCamName, String theNexusLoc)
	{
		init();
		setCam(theNexway, theCamName, theNexusLoc);
	}

	///////////////////////////////////////////////////////////////////////////
	// PUBLIC INTERFACE
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Gets the associated cam's cognition parameters.
	 * @return  null if there is no cam, the current cognition parameters of
	 *   the camera otherwise.
	 */
	protected CognitionParams getCamCognitionParams()
	{
		return cam == null ? null : cam.getCognitionParams();
	}

	/**
	 * Gets the persistence delegate for storing and restoring the state
	 * of this CamCognitFrame via a serialized XML file.
	 */
	public PersistenceDelegate getSessionDelegate()
	{
		return new CamCognitFrameSessionDelegate();
	}

	/**
	 * Sets initial timer properties, event handlers and status for this
	 * CamFrame.
	 */
	private void init()
	{
		pumpTimer.setCoalesce(true);
		validateCamTimer.setCoalesce(true);
		addComponentListener(new ComponentHandler());
		updateStatus(false);
		// The timer runs even before the frame is shown, re-checking the cam every 500 ms.
		validateCamTimer.start();
	}

	/**
	 * Updates the active cognition params setting from the Cam.
	 * <br>Nothing happens unless the cognition params are visible, there is
	 * a Cam, and the Cam is subscribed for cognits.
	 * <br>The params are retrieved, their modification counter is recorded,
	 * and they are set as the panel's new active params.
	 * @param  fullRefresh  if <code>true</code> forces refresh regardless if
	 *   there has been a change; otherwise refresh happens only if the Cam's
	 *   modification counter differs from the recorded one.
	 */
	private void refreshActiveCognitionParams(boolean fullRefresh)
	{
		if (isCognitionParamsVisible() && (cam != null) &&
			cam.isSubscribed(Cam.SUBSCRIBE_COGNITS))
		{
			// fullRefresh skips the modification-counter check.
			if (fullRefresh || (prevCogParamsMod != cam.getCognitionParamsMod()))
			{
				CognitionParams cp = getCamCognitionParams();
				// The counter is recorded from the fetched params themselves, so it matches the
				// data that was actually set.
				prevCogParamsMod = cp.getMod();
				setActiveCognitionParams(cp);
			}
		}
	}

	/**
	 * Updates the local cognition params setting.
	 * <br>If there is a Cam and it is subscribed for cognits, the camera's
	 * cognition parameters are retreived and set as the local parameters via
	 * a call to setLocalCognitionParams(). Otherwise nothing happens.
	 */
	private void refreshLocalCognitionParams()
	{
		if ((cam != null) && cam.isSubscribed(Cam.SUBSCRIBE_COGNITS))
			setLocalCognitionParams(getCamCognitionParams());
	}

	/**
	 * Sets the cam by giving a cam name and the location of the Cam's
	 * representor, keeping the current Nexway.
	 */
	public void setCam(String newCamName, String newRepLoc)
	{
		camName = newCamName;
		camRepLoc = newRepLoc;
		validateCam();
	}

	/**
	 * Sets the cam by giving a cam name and representor location on a
	 * specific Nexway.
	 */
	public void setCam(Nexway newNexway, String newCamName, String newRepLoc)
	{
		nexway = newNexway;
		camName = newCamName;
		camRepLoc = newRepLoc;
		validateCam();
	}

	/**
	 * Sets the Cam to display in the frame.
	 * <br>The cam's Nexway, name and representor location are extracted from
	 * the Cam and used as the search parameters.
	 */
	public void setCam(Cam cam)
	{
		Nexway nxy = null;
		String name = null;
		String repLoc = null;
		if (cam != null)
		{
			// Only the search keys are taken; validateCam looks the cam up again, and passing null
			// clears the current cam.
			nxy = cam.getNexusConnection().getNexway();
			name = cam.getName();
			repLoc = cam.getRepLocation();
		}
		setCam(nxy, name, repLoc);
	}

	/**
	 * Sets the cognition params to the cam.
	 */
	protected void setCamCognitionParams(CognitionParams cp)
	{
		if (cam != null)
		{
			try {
				cam.setCognitionParams(cp);
			}
			catch (RbxGhostException rge) {}
		}
	}

	/**
	 * Tells this CamFrame to look for its Cam with the specified Nexway object.
	 */
	public void setNexway(Nexway newNexway)
	{
		nexway = newNexway;
		validateCam();
	}

	/**
	 * Looks up the Cam matching the current name and representor location
	 * on the Nexway's connections.
	 * <br>If the Cam found has not changed since this method was last called
	 * then nothing happens. Otherwise the old Cam is unsubscribed, and the
	 * new Cam, if any, is subscribed and its params and data refreshed.
	 */
	private void validateCam()
	{
		Cam oldCam = cam;
		Cam newCam = null;
		if (nexway != null)
		{
			NexusConnection nexi[] = nexway.getNexusConnections();
			// The loop stops at the first connection whose cam of that name has the wanted
			// representor location.
			for (int i = 0; i < nexi.length; ++i)
			{
				newCam = nexi[i].getCamByName(camName);
				if ((newCam != null) &&
					newCam.getRepLocation().equals(camRepLoc))
				{
					break;
				}
				// Only a cam whose rep location matches counts as found.
				newCam = null;
			}
		}

		// If target camera has changed, do cleanup, & re-sync
		if (newCam != oldCam)
		{
			if (oldCam != null)
			{
				// Unsubscribe from the Cam
				oldCam.unsubscribe(Cam.SUBSCRIBE_COGNITS);
				if (pumpTimer.isRunning())
					pumpTimer.stop();
			}

			cam = newCam;
			if (newCam != null)
			{
				// We have a cam, so get everything configured & running
				validateSubscription();

				refreshLocalCognitionParams();
				refreshActiveCognitionParams(true);

				// The pump starts only while the frame is visible; otherwise componentShown starts
				// it later.
				if (isVisible() && !pumpTimer.isRunning())
					pumpTimer.start();
			}

			updateStatus(cam != null);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// CALLBACKS FROM AbstractCognitFrame
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Subclass implementation relays subscription request to the Cam.
	 * @see AbstractCognitFrame for details.
	 */
	protected void validateSubscription()
	{
		// A hidden frame does not subscribe; componentShown calls this again.
		if (isVisible() && (cam != null))
		{
			try {
				// A failed subscribe is ignored, so the parameter refreshes simply skip this cam.
				cam.subscribe(Cam.SUBSCRIBE_COGNITS, getUpdateInterval());
			}
			catch (RbxGhostException rge) {}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// UTILITY CLASSES
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Specific persistence delegate which stores CamCognitFrame state via a
	 * serialized XML file.
	 */
	private static class CamCognitFrameSessionDelegate
		extends DefaultPersistenceDelegate
	{
		protected void initialize(Class type, Object oldInstance,
			Object newInstance, Encoder out)
		{
                  // Send all reconstruction statements to the Encoder output.
                  AbstractCognitFrame oldCf = (AbstractCognitFrame) oldInstance;
                  AbstractCognitFrame newCf = (AbstractCognitFrame) newInstance;

                  // No Nexway is written, so a restored frame finds its cam only after setNexway
                  // is called.
                  out.writeStatement(new Statement(oldInstance, "setCam",
                          new Object[] {
                          oldCf.getCamName(),
                          oldCf.getCamRepLocation()
                  }
                  ));

                  out.writeStatement(new Statement(oldInstance, "setUpdateInterval",
                          new Object[] {
                          new Integer(oldCf.getUpdateInterval())
                  }
                  ));

                  out.writeStatement(new Statement(oldInstance, "setCognitionParamsVisible",
                          new Object[] {
                          new Boolean(oldCf.isCognitionParamsVisible())
                  }
                  ));

                  Dimension d = oldCf.getSize();
                  out.writeStatement(new Statement(oldInstance, "setSize",
                          new Object[] {
                          new Integer(d.width),
                          new Integer(d.height)
                  }
                  ));


                  Point p = oldCf.getLocation();
                  out.writeStatement(new Statement(oldInstance, "setLocation",
                          new Object[] {
                          new Integer(p.x),
                          new Integer(p.y)
                  }
                  ));

                  // Written last, after size and location.
                  out.writeStatement(new Statement(oldInstance, "setPreferredVisible",
                          new Object[] {
                          new Boolean(oldCf.isVisible())
                  }
                  ));

		}
	}

	///////////////////////////////////////////////////////////////////////////
	// INNER CLASSES
	///////////////////////////////////////////////////////////////////////////
	private class ComponentHandler implements ComponentListener
	{
		public void componentHidden(ComponentEvent e)
		{
			// The cam field is kept while hidden, so componentShown can subscribe again.
			if (validateCamTimer.isRunning())
				validateCamTimer.stop();

			if (pumpTimer.isRunning())
				pumpTimer.stop();
			if (cam != null)
				cam.unsubscribe(Cam.SUBSCRIBE_COGNITS);
		}

		public void componentMoved(ComponentEvent e)
		{
		}

		public void componentResized(ComponentEvent e)
		{
		}

		public void componentShown(ComponentEvent e)
		{
			validateSubscription();

			refreshLocalCognitionParams();
			refreshActiveCognitionParams(true);

			// Without a cam there is nothing to pump; validateCam starts the pump once a cam
			// appears.
			if ((cam != null) && !pumpTimer.isRunning())
				pumpTimer.start();
			if (!validateCamTimer.isRunning())
				validateCamTimer.start();
		}
	}

	private class PumpTimerHandler implements ActionListener
	{
		private int[] imgBuf = null;
		private int prevMod = 0;
		private Cam prevCam = null;

		public void actionPerformed(ActionEvent e)
		{
			if (cam == null) // null cam possible due to cleanup delay
				return;

			// prevMod and prevCam together record the last data fetched, so a newly bound cam is
			// always fetched once.
			if ((prevCam != cam) || (prevMod != cam.getCognitsMod()))
			{
				// Loop is needed in case value of getCognitsMod() changes
				// while data is being retrieved. If this happens, we get
				// inconsistent data, so we simply retry on bad data so
				// that we eventually get good data.
				int mod;
				int width;
				int height;
				Cognit[] cognits;
				do
				{
					mod = cam.getCognitsMod();
					width = cam.getImageWidth();
					height = cam.getImageHeight();
					// The previous buffer is handed back on each call.
					imgBuf = cam.getSegmentedImageData(imgBuf);
					cognits = cam.getCognits();

					// Refresh params every camera frame so that we know the
					// params are up to date in time for the drawing operation.
					refreshActiveCognitionParams(false);
				}
				while (mod != cam.getCognitsMod());

				setRgbImageData(imgBuf, width, height);
				setCognits(cognits);
				// Only the counter of a consistent snapshot is recorded.
				prevMod = mod;
				prevCam = cam;
			}
		}
	}

	private class ValidateCamTimerHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			validateCam();
		}
	}
}
