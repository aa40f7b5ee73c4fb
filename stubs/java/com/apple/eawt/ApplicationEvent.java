/*
 * Compile-time stand-in for the macOS host's com.apple.eawt.ApplicationEvent (see
 * Application.java): an event a listener marks as handled.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
   private boolean handled;

   public ApplicationEvent(Object source) {
      super(source);
   }

   public boolean isHandled() {
      return handled;
   }

   public void setHandled(boolean state) {
      handled = state;
   }
}
