/*
 * Shows the current action of the panel's pod as colored text: green while working, red while
 * stopping and black otherwise. When the pod changes, podChanged moves the scripting listener from
 * the old pod to the new one and shows the new pod's action at once. After that, scripting events
 * update the label only when they report an action change.
 */
package com.altavio.nexway.gui;

import com.altavio.internal.ui.RbxLabel;
import com.altavio.internal.ui.UiUtils;
import com.altavio.nexway.Pod;
import com.altavio.nexway.PodAction;
import com.altavio.nexway.ScriptingInfo;
import com.altavio.nexway.event.ScriptingEvent;
import com.altavio.nexway.event.ScriptingListener;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

public class PodActionPanel extends PodComponent implements ScriptingListener {

   private RbxLabel actionLabel = new RbxLabel();

   public PodActionPanel() {
      try {
         jbInit();
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   protected int getSplitWeight() {
      return -1;
   }

   private void jbInit() throws Exception {
      actionLabel.setText("idle");
      actionLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
      actionLabel.setHorizontalAlignment(SwingConstants.TRAILING);
      // Reserves label width for the text of PodAction.getName(PodAction.STOPPING).
      actionLabel.guessBiggestString(PodAction.getName(PodAction.STOPPING));

      this.add(actionLabel);
   }

   protected void podChanged(Pod oldPod, Pod newPod) {
      // Detaching from the old pod keeps its later events from overwriting the label; with a null
      // new pod, the last text stays.
      if (oldPod != null) oldPod.getDefaultPodEventGen().removeScriptingListener(this);
      if (newPod != null) {
         newPod.getDefaultPodEventGen().addScriptingListener(this);
         setAction(newPod.getAction());
      }
   }

   public void scriptingInfoChanged(ScriptingEvent e) {
      ScriptingInfo si = e.getScriptingInfo();
      if (si.actionChanged()) {
         setAction(si.getAction());
      }
   }

   private void setAction(int action) {
      switch (action) {
         case PodAction.WORKING:
            actionLabel.setForeground(UiUtils.GREEN_GOOD);
            break;

         case PodAction.STOPPING:
            actionLabel.setForeground(UiUtils.RED_ALERT);
            break;

         default:
            actionLabel.setForeground(Color.BLACK);
            break;
      }
      // The text comes from PodAction.getName for every action code, including those drawn in
      // black.
      actionLabel.setText(PodAction.getName(action));
   }
}
