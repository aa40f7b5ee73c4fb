/*
 * Compile-time stand-in for the macOS host's com.apple.eawt.ApplicationAdapter (see
 * Application.java): a listener that ignores every event.
 */
package com.apple.eawt;

public class ApplicationAdapter implements ApplicationListener {
   public void handleAbout(ApplicationEvent e) {
   }

   public void handleQuit(ApplicationEvent e) {
   }
}
