package com.altavio.nexway.gui;

import com.altavio.internal.RbxFileFilter;

import java.io.File;

/**
 * Class <b>PodGuiFileFilter</b> provides file extension filtering
 * for JFileChooser controls, for Altavio pod gui layouts.
 *
 */
class PodGuiFileFilter extends RbxFileFilter {

  /**
   * The lone filter instance
   */
  private static PodGuiFileFilter instance = null;

  /**
   * Compared case-insensitively in accept, so "a.RBXPODGUI" is shown too.
   */
  private static final String RBX_EXTENSION = "rbxPodGui";

  /**
   * Tests whether or not a given File should be shown in a <b>JFileChooser</b>
   * dialog.
   *
   * @param f the <b>File</b> object to test.
   * @return true if the file is a directory or its extension is the
   * pod gui extension (case-insensitive).
   */
  public boolean accept(File f) {
      if (f != null) {
          if (f.isDirectory()) {
              return true; // jfc navigation and display requires this
	  }
	  String extension = extractExtension(f);
	  if (RBX_EXTENSION.equalsIgnoreCase(extension)) {
              return true;
	  }
      }
      return false;
  }

  /**
   * Ensures that the given File object has the proper Altavio
   * extension for pod gui layouts.  If it doesn't, then a new
   * <b>File</b> object is returned with the extension added;
   * otherwise, the same <b>File</b> is returned.
   *
   * @param f the <b>File</b> to be checked.
   * @return a <b>File</b> that is guaranteed to have the proper
   * Altavio pod gui extension.
   */
  public static File ensurePrimaryExtension(File f) {
      return ensureExtension(f, getPrimaryExtension());
  }

  /*
   * @see javax.swing.filechooser.FileFilter#getDescription()
   */
  public String getDescription() {
      return "Altavio Pod Guis (*.rbxPodGui)";
  }

  /**
   * Retrieves the only instance of this class.
   *
   * @return the <b>PodGuiFileFilter</b> instance.
   */
  public static synchronized PodGuiFileFilter getInstance() {
      if (instance == null) {
        instance = new PodGuiFileFilter();
      }
      return instance;
  }

  /**
   * Returns the primary file extension for pod gui files.
   *
   * @return the String &quot;rbxPodGui&quot;.
   */
  public static String getPrimaryExtension() {
      return RBX_EXTENSION;
  }
}
