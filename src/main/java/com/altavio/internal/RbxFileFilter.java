package com.altavio.internal;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Child of the regular swing FileFilter, with helpers for file extensions.
 */
public abstract class RbxFileFilter extends FileFilter {

    /**
     * This method will check to make sure the passed file has the given extension,
     * ignoring case.  If it does it will return the given file, if not, it
     * returns a new File with the given extension appended.  If there is no
     * extension on the passed file name it will add it.
     */
    public static final File ensureExtension(File f, String lowerExt) {
        // lastIndexOf runs on the whole path, so a dot in a directory name counts as a separator.
        if (f == null || lowerExt == null) {
            throw new NullPointerException("File and extension must be non-null");
        }

        String s = f.getPath();

        int i = s.lastIndexOf('.');

        if (i == -1) {
            s = s + "." + lowerExt;
        } else {
            String ext = s.substring(i+1);
            if (ext.equalsIgnoreCase(lowerExt)) {
                // A null here marks that the original File is returned unchanged.
                s = null;
            } else {
                // Avoids a doubled dot. With "txt", "a." gives "a.txt" and "a.doc" gives
                // "a.doc.txt".
                if (i != s.length()-1) s = s + ".";
                s = s + lowerExt;
            }
        }

        if (s == null) {
            return f;
        }

        return new File(s);
    }

    /**
     * Returns the portion of the file name after the last period, lower-cased.
     * Returns null if there is nothing after the last period, no period, or no
     * name before the period.
     */
    public static final String extractExtension(File f) {
        String ext = null;
        if (f != null) {
            String name = f.getName();

            int i = name.lastIndexOf('.');

            // i > 0 means a leading-dot name such as ".profile" has no extension.
            if (i > 0 && i < name.length() - 1) {
                ext = name.substring(i + 1).toLowerCase();
            }
        }

        return ext;
    }
}
