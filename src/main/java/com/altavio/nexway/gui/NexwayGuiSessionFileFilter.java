package com.altavio.nexway.gui;

import com.altavio.internal.RbxFileFilter;

import java.io.File;

/**
 * File filter for session files. getInstance returns one shared instance.
 */
class NexwayGuiSessionFileFilter extends RbxFileFilter {

   private static final String SESSION_EXTENSION = "rbxNexwaySession";

   private static NexwayGuiSessionFileFilter instance = null;

   /**test whether file matches this filter.
    * file is accepted if and only if it is a directory or ends with SESSION_EXTENSION.
    *
    * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
    */
   public boolean accept(File f) {

      // A null file is rejected.
      if (f != null) {
         // Directories are accepted so file choosers can navigate into them.
         if (f.isDirectory()) return true;

         String extension = RbxFileFilter.extractExtension(f);

         // The match ignores case, so "x.RBXNEXWAYSESSION" is accepted.
         if (SESSION_EXTENSION.equalsIgnoreCase(extension)) return true;
      }

      return false;
   }

   public static File ensurePrimaryExtension(File f) {
      return RbxFileFilter.ensureExtension(f, getPrimaryExtension());
   }

   /** returns one-line description of this fileset.
    * intended for display in save and open dialogs.
    *
    * @see javax.swing.filechooser.FileFilter#getDescription()
    */
   public String getDescription() {
      return "Altavio Nexway Sessions (*." + SESSION_EXTENSION + ")";
   }

   /**
    * Synchronized so concurrent first calls still create only one instance.
    */
   public static synchronized NexwayGuiSessionFileFilter getInstance() {
      if (instance == null) instance = new NexwayGuiSessionFileFilter();
      return instance;
   }

   public static String getPrimaryExtension() {
      return SESSION_EXTENSION;
   }

}
