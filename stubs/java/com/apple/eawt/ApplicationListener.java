/*
 * Compile-time stand-in for the macOS host's com.apple.eawt.ApplicationListener (see
 * Application.java): the two events AppleHelper handles.
 */
package com.apple.eawt;

public interface ApplicationListener {
   void handleAbout(ApplicationEvent e);

   void handleQuit(ApplicationEvent e);
}
