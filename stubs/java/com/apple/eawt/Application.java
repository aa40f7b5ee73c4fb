/*
 * Compile-time stand-in for the macOS host's com.apple.eawt.Application, which cannot be had
 * off a Mac. Only the members that com.altavio.internal.ui.AppleHelper calls; the programs call
 * AppleHelper only when Platform.isMac(), so on other systems this class is never used.
 */
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public class Application {
   private final List<ApplicationListener> listeners = new ArrayList<ApplicationListener>();

   public Application() {
   }

   public void addApplicationListener(ApplicationListener listener) {
      listeners.add(listener);
   }
}
