package com.altavio.nexway.gui;

import com.altavio.internal.ui.AboutDialog;

import java.awt.Frame;

public class NexwayFrame_AboutBox extends AboutDialog {

   /**prepares the about panel.
    *
    * @param parent the frame which should own this dialog
    */
   public NexwayFrame_AboutBox(Frame parent) {
      super(parent);
      // The version shown comes from NEXWAY_APP_VER_STR; change it there.
      setAppInfo("Altavio(tm) Usbor Nexway App", NexwayApp.NEXWAY_APP_VER_STR);
   }

   public NexwayFrame_AboutBox() {
      this(null);
   }

}
