/*
 * Shows a read-only summary of one NexusConnection: its connection status, location and average
 * rep response time. The constructor lays out the rows through jbInit, fills the location once,
 * then calls refresh, which re-reads status and response time from the connection each time it is
 * called. With a null connection the rows are laid out but stay blank, and refresh does nothing.
 */
package com.altavio.nexway.gui;

import com.altavio.nexway.ConnectError;
import com.altavio.nexway.ConnectState;
import com.altavio.nexway.NexusConnection;

import javax.swing.Box;
import javax.swing.JLabel;

public class NexusDetailPanel extends RbxDetailPanel {

   private final NexusConnection nexus;

   JLabel lblConnStatus = new JLabel();

   JLabel lblConnLoc = new JLabel();

   JLabel lblAutoInterval = new JLabel();

   JLabel lblAutoLimit = new JLabel();

   JLabel lblResponseTime = new JLabel();

   JLabel lblUsborCount = new JLabel();

   public NexusDetailPanel(NexusConnection theNexus) {
      super();
      // May be null, as the no-argument constructor passes null; every refresh reads this same
      // connection.
      nexus = theNexus;
      try {
         jbInit();
      }
      catch (Exception e) {
         e.printStackTrace();
      }

      if (theNexus != null) {
         // The location is set only here, so later refresh calls never update it.
         lblConnLoc.setText(theNexus.getRepLocation());

         refresh();
      }
   }

   public NexusDetailPanel() {
      this(null);
   }

   private void jbInit() throws Exception {
      setTitle("Nexus Detail");
      addDetailItem("Connection Status:", lblConnStatus);
      addDetailItem("Connection Location:", lblConnLoc);
      JLabel lblMsec = new JLabel(" msec");
      Box box = Box.createHorizontalBox();
      box.add(lblResponseTime);
      box.add(lblMsec);
      // The number label and a fixed " msec" suffix share one row, so refresh only rewrites the
      // number.
      addDetailItem("Avg Rep Response Time:", box);
      finishDetailItems();
   }

   public void refresh() {
      if (nexus != null) {
         String status = null;
         if (nexus.isConnected())
            status = "Connected";
         else {
            int prob = nexus.getLastConnectionError();
            String sProb;
            switch (prob) {
               case ConnectError.DISCONNECTED:
               sProb = "Disconnected ";
               break;

               case ConnectError.HOST_NOT_FOUND: //name lookup failed
               sProb = "Target host not found ";
               break;

               case ConnectError.IO_ERROR: //socket connection failed
               sProb = "Nexus not found or IO error ";
               break;

               case ConnectError.UNSUPPORTED_VERSION: //wrong nexus version
               sProb = "Nexus version not supported ";
               // Besides setting the label, this turns off auto-reconnect on the connection
               // itself, so a refresh can change the connection's settings.
               nexus.setAutoReconnectEnabled(false);
               break;

               default:
               sProb = "";
               break;
            }

            int retryState = nexus.getConnectionState();
            String sRetryState;
            switch (retryState) {
               case ConnectState.CONNECTING:
               sRetryState = "(retrying)";
               break;

               case ConnectState.RETRY_LIMIT_REACHED:
               sRetryState = "(retry limit reached)";
               break;

               case ConnectState.AUTO_RECONNECT_DISABLED:
               sRetryState = "(auto-reconnect disabled)";
               break;

               default:
               sRetryState = "";
               break;
            }
            // When not connected, the status is the error text followed by the retry text; for
            // example, HOST_NOT_FOUND while CONNECTING gives "Target host not found (retrying)",
            // and an unmatched code adds an empty part.
            status = sProb + sRetryState;
         }

         lblConnStatus.setText(status);
         lblResponseTime.setText(String.valueOf(nexus.getRepResponseTimeMs()));

      }
   }

}
