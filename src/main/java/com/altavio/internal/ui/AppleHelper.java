/*
 * Routes the macOS application menu's About and Quit actions to Runnables registered through
 * static setters. The first setter call creates one Application and attaches one listener. The
 * setters and the listener's handlers hold the same class lock, so a handler is never swapped
 * while it runs. An event is marked handled only when a Runnable is set.
 */
package com.altavio.internal.ui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

public class AppleHelper {
   private static Runnable aboutHandler = null;
   private static Application appleApp = null;
   private static Runnable quitHandler = null;

   protected AppleHelper() {
   }

   /**
    * Called only from the synchronized setters, so a single Application and listener are created.
    */
   private static void ensureAppleApp() {
      if (appleApp == null) {
         appleApp = new Application();
         appleApp.addApplicationListener(new AppHandler());
      }
   }

   public static synchronized void setAboutHandler(Runnable r) {
      ensureAppleApp();
      aboutHandler = r;
   }

   public static synchronized void setQuitHandler(Runnable r) {
      ensureAppleApp();
      quitHandler = r;
   }

   private static class AppHandler extends ApplicationAdapter {
      public void handleAbout(ApplicationEvent e) {
         synchronized (AppleHelper.class) {
            if (aboutHandler != null) {
               e.setHandled(true);
               // The Runnable runs while holding the class lock, so it must not wait on another
               // thread that calls a setter.
               aboutHandler.run();
            }
         }
      }

      public void handleQuit(ApplicationEvent e) {
         synchronized (AppleHelper.class) {
            if (quitHandler != null) {
               e.setHandled(true);
               quitHandler.run();
            }
         }
      }
   }
}
