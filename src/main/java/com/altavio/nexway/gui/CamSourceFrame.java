/*
 * Shows the source image of one cam in a frame, finding the cam by name and rep location among the
 * nexus connections of a nexway. A 500 ms timer repeats that lookup so the frame rebinds when the
 * matching cam appears, disappears or is replaced. A 200 ms timer copies the image whenever the
 * bound cam's source image modification count changes. Showing and hiding the frame start and stop
 * both timers and the cam's source subscription. A persistence delegate saves a session as setter
 * statements for cam name, rep location, update interval, size, location and visibility.
 */
package com.altavio.nexway.gui;

import com.altavio.RbxGhostException;
import com.altavio.internal.ui.AbstractSourceFrame;
import com.altavio.nexway.Cam;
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

public class CamSourceFrame extends AbstractSourceFrame
{
    public CamSourceFrame (Nexway theNexway, String theCamName, String theNexusLoc)
    {
        super();
        // init runs before setCam so the component listener is in place and the status starts out
        // false; validateCam then sets it true only if a cam matches.
        init();
        setCam(theNexway, theCamName, theNexusLoc);
    }

    public CamSourceFrame (Cam theCam)
    {
        super();
        init();
        setCam(theCam);
    }

    public CamSourceFrame ()
    {
        // Builds a frame bound to no cam; validateCam finds nothing until a nexway, name and rep
        // location are set.
        this((Cam)null);
    }

    public PersistenceDelegate getSessionDelegate ()
    {
        return new CamSourceFrameSessionDelegate();
    }

    private void init()
    {
        // Coalescing merges queued ticks into one when a handler runs slower than its timer.
        pumpTimer.setCoalesce(true);
        validateCamTimer.setCoalesce(true);
        addComponentListener(new ComponentHandler());
        updateStatus(false);
        validateCamTimer.start();
    }

    //  Sets which cam to use based on a cam name and rep location, keeping
    //  the current nexway. Used when a session is restored.
    public void setCam (String newCamName, String newRepLoc)
    {
        camName = newCamName;
        camRepLoc = newRepLoc;
        // The current nexway is kept; if it is null, validateCam leaves the frame without a cam.
        validateCam();
    }

    //  Sets the nexway, cam name and rep location together.
    public void setCam (Nexway newNexway, String newCamName, String newRepLoc)
    {
        nexway = newNexway;
        camName = newCamName;
        camRepLoc = newRepLoc;
        validateCam();
    }

    public void setCam (Cam cam)
    {
        // A null cam clears nexway, name and rep location, so validateCam unbinds any current cam.
        Nexway nxy = null;
        String name = null;
        String repLoc = null;
        if (cam != null)
        {
            nxy = cam.getNexusConnection().getNexway();
            name = cam.getName();
            repLoc = cam.getRepLocation();
        }
        setCam(nxy, name, repLoc);
    }

    public void setNexway (Nexway newNexway)
    {
        nexway = newNexway;
        validateCam();
    }

    private void validateCam ()
    {
        // Scans the connections in order and keeps the first cam whose name and rep location both
        // match; a null camRepLoc never matches because equals(null) is false.
        Cam oldCam = cam;
        Cam newCam = null;
        if (nexway != null)
        {
            NexusConnection[] nexi = nexway.getNexusConnections();
            for (int ii = 0; ii < nexi.length; ii++)
            {
                newCam = nexi[ii].getCamByName(camName);
                if ((newCam != null) && (newCam.getRepLocation().equals(camRepLoc)))
                    break;
                //  Only a cam whose rep location matches counts as found.
                newCam = null;
            }
        }
        // Compared by reference, so finding the same cam again on a 500 ms tick does nothing and
        // does not resubscribe or restart the pump.
        if (newCam != oldCam)
        {
            if (oldCam != null)
            {
                // The old cam's source subscription is dropped before the new cam is bound.
                oldCam.unsubscribe(Cam.SUBSCRIBE_SOURCE);
                if (pumpTimer.isRunning())
                    pumpTimer.stop();
            }
            cam = newCam;
            if (newCam != null)
            {
                validateSubscription();
                // The pump only starts while the frame is visible; otherwise componentShown starts
                // it later.
                if ((! pumpTimer.isRunning()) && isVisible())
                    pumpTimer.start();
            }
            updateStatus(newCam != null);
        }
    }

    protected void validateSubscription ()
    {
        // Subscribes at the current update interval only while visible and bound; a
        // RbxGhostException is ignored, leaving the cam bound but unsubscribed until the next call
        // from a rebind or componentShown.
        int interval = getUpdateInterval();
        if (isVisible() && (cam != null))
        {
            try
            {
                cam.subscribe(Cam.SUBSCRIBE_SOURCE, interval);
            }
            catch (RbxGhostException ex)
            {
            }
        }
    }

    private class PumpTimerHandler implements ActionListener
    {
        public void actionPerformed (ActionEvent e)
        {
            if (cam == null)
                return;
            else if ((prevCam != cam) || (prevMod != cam.getSourceImageMod()))
            {
                //  Re-read until the image did not change while copying.
                int mod, width, height;
                // The count is read before copying and checked after, so a copy during which the
                // image changed is repeated; imgBuf is passed in and replaced by whatever the cam
                // returns.
                do
                {
                    mod = cam.getSourceImageMod();
                    width = cam.getImageWidth();
                    height = cam.getImageHeight();
                    imgBuf = cam.getSourceImageData(imgBuf);
                } while (mod != cam.getSourceImageMod());
                // Width and height come from the same pass as the pixel copy, so they match the
                // data.
                setRgbImageData(imgBuf, width, height);
                // prevMod and prevCam together record the last image pulled, so a newly bound cam
                // is always pulled once.
                prevMod = mod;
                prevCam = cam;
            }
        }

        private int[] imgBuf = null;
        private int prevMod = 0;
        private Cam prevCam = null;
    }

    private class ValidateCamTimerHandler implements ActionListener
    {
        public void actionPerformed (ActionEvent e)
        {
            validateCam();
        }
    }

    private class ComponentHandler implements ComponentListener
    {
        public void componentHidden (ComponentEvent e)
        {
            // Hiding stops polling and the subscription, but the cam stays bound so componentShown
            // can resume it.
            if (validateCamTimer.isRunning())
                validateCamTimer.stop();
            if (pumpTimer.isRunning())
                pumpTimer.stop();
            if (cam != null)
                cam.unsubscribe(Cam.SUBSCRIBE_SOURCE);
        }

        public void componentMoved (ComponentEvent e)
        {
        }

        public void componentResized (ComponentEvent e)
        {
        }

        public void componentShown (ComponentEvent e)
        {
            // Showing resubscribes first, then restarts the pump only if a cam is bound, and
            // always restarts the lookup timer.
            validateSubscription();
            if ((cam != null) && (! pumpTimer.isRunning()))
                pumpTimer.start();
            if (! validateCamTimer.isRunning())
                validateCamTimer.start();
        }
    }

    private static class CamSourceFrameSessionDelegate extends
            DefaultPersistenceDelegate
    {
        /**
         * The nexway is not written, so a frame restored through the no-argument constructor finds
         * its cam only after setNexway supplies one.
         */
        protected void initialize (Class type, Object oldInstance,
                                   Object newInstance, Encoder out)
        {
            CamSourceFrame oldCf = (CamSourceFrame)oldInstance;
            CamSourceFrame newCf = (CamSourceFrame)newInstance;
            String oldCamName = oldCf.getCamName();
            String oldRepLoc = oldCf.getCamRepLocation();
            out.writeStatement(new Statement(oldInstance, "setCam", new Object[]
                { oldCamName, oldRepLoc }));
            out.writeStatement(new Statement(oldInstance,
                    "setUpdateInterval", new Object[]
                        { new Integer(oldCf.getUpdateInterval())}));
            Dimension d = oldCf.getSize();
            out.writeStatement(new Statement(oldInstance, "setSize",
                    new Object[]
                        { new Integer(d.width), new Integer(d.height) }));
            Point p = oldCf.getLocation();
            out.writeStatement(new Statement(oldInstance, "setLocation",
                    new Object[] { new Integer(p.x), new Integer(p.y)}));
            // The visible state is restored through setPreferredVisible, not setVisible.
            out.writeStatement(new Statement(oldInstance,
                    "setPreferredVisible", new Object[] { new Boolean(
                            oldCf.isVisible())}));
        }
    }

    private final Timer pumpTimer = new Timer(200, new PumpTimerHandler());

    private final Timer validateCamTimer = new Timer(500, new ValidateCamTimerHandler());

    private Nexway nexway = null;

    /**
     * The cam currently bound, or null while none matches the name and rep location.
     */
    private Cam cam = null;
}
