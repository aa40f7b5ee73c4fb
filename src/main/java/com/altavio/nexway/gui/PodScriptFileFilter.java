package com.altavio.nexway.gui;

import com.altavio.internal.RbxFileFilter;

import java.io.File;

/**
 * Class <b>PodScriptFileFilter</b> provides file extension filtering
 * for {@link RbxDirsWithFiles <b>RbxDirsWithFiles</b> JFileChooser}
 * controls, for Altavio pod scripts.
 *
 */
class PodScriptFileFilter extends RbxFileFilter {
  /**
   * The lone filter instance
   */
  private static PodScriptFileFilter instance = null;
  /**
   * Compared case-insensitively in accept, so "a.RBXSCRIPT" is shown too.
   */
  private static final String RBX_EXTENSION = "rbxScript";

  /**
   * Tests whether or not a given File should be shown in a <b>JFileChooser</b>
   * dialog.
   *
   * @param f the <b>File</b> object to test.
   * @return true if the file is a directory or its extension is the
   * pod script extension (case-insensitive).
   */
  public boolean accept(File f) {
      if (f != null) {
          if (f.isDirectory()) {
              return true; // jfc navigation and display requires this
	  }

	  // String.equalsIgnoreCase returns false for a null argument, so a file without an extension
	  // is rejected here.
	  String extension = extractExtension(f);
	  if (RBX_EXTENSION.equalsIgnoreCase(extension)) {
              return true;
	  }
      }

      // A null File is rejected.
      return false;
  }


  /**
   * Ensures that the given File object has the proper Altavio
   * extension for pod scripts.  If it doesn't, then a new
   * <b>File</b> object is returned with the extension added;
   * otherwise, the same <b>File</b> is returned.
   *
   * @param f the <b>File</b> to be checked.
   * @return a <b>File</b> that is guaranteed to have the proper
   * Altavio pod script extension.
   */
  public static File ensurePrimaryExtension(File f) {
      return ensureExtension(f, getPrimaryExtension());
  }


  /*
   * @see javax.swing.filechooser.FileFilter#getDescription()
   */
  public String getDescription() {
      // Keep the extension named here in step with RBX_EXTENSION.
      return "Altavio Pod Scripts (*.rbxScript)";
  }


  /**
   * Retrieves the only instance of this class.
   *
   * @return the <b>PodScriptFileFilter</b> instance.
   */
  public static synchronized PodScriptFileFilter getInstance() {
      // Created on first request under the class lock, so concurrent callers all get the same
      // instance.
      if (instance == null) {
        instance = new PodScriptFileFilter();
      }

      return instance;
  }


  /**
   * Returns the primary file extension for pod script files.
   *
   * @return the String &quot;rbxScript&quot;.
   */
  public static String getPrimaryExtension() {
      return RBX_EXTENSION;
  }
}
