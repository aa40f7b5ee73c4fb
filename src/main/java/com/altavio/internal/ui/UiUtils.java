package com.altavio.internal.ui;

import com.altavio.internal.BrowserLauncher;
import com.altavio.internal.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * Utility methods for the UI modules.
 */
public class UiUtils {
    /** The color <tt>225,0,0</tt>. */
    public static final Color RED_ALERT = new Color(225, 0, 0);
    /** The color <tt>0,150,0</tt>. */
    public static final Color GREEN_GOOD = new Color(0, 150, 0);

    /** The class for java.lang.String */
    static Class stringClass;
    /** The current main window */
    private static Frame mainWindow;

    static
    {
        // No main window is set at first, so getMainWindow returns null until setMainWindow is
        // called, and messageBox then passes null as the dialog parent.
        mainWindow = null;
    }

    /** The constructor. Private so we can't construct one. */
    private UiUtils() {
    }

    /**
     * Does the standard centering of a component of the specified size.
     *
     * @param   size    the desired size
     *
     * @return  the point at which to locate the upper left corner of the
     *          desired component in order to center it
     */
    public static Point centerOnScreen(Dimension size) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        // Clamping writes into the caller's Dimension, so the object passed in comes back no
        // larger than the screen.
        if (size.height > screenSize.height) size.height = screenSize.height;
        if (size.width > screenSize.width) size.width = screenSize.width;

        // Screen 1280x1024 and size 400x300 give (440, 362); because of the clamp above, neither
        // coordinate is ever negative.
        return new Point((screenSize.width - size.width) / 2,
                         (screenSize.height - size.height) / 2);
    }

    /**
     * Converts a <tt>ClassNotFoundException</tt> into a <tt>NoClassDefFoundError</tt>.
     *
     * @param   className   the name of the desired class
     *
     * @see     Class#forName(String)
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // Callers get an unchecked error instead of a checked exception; only the message of
            // the original exception is carried over.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Creates a thinner, less pronounced variety of beveled border.
     *
     * @param   bevelType   <tt>BevelBorder.RAISED</tt> or <tt>BevelBorder.LOWERED</tt>
     *
     * @return  a reference to a new beveled border of the specified type
     *
     * @see     BevelBorder#RAISED
     * @see     BevelBorder#LOWERED
     */
    public static BevelBorder createThinBevelBorder(int bevelType) {
        // Under Aqua the default bevel colors are kept; elsewhere both inner colors are the plain
        // control color, so only the outer ring shows contrast.
        return isAquaLaf() ? (BevelBorder) BorderFactory.createBevelBorder(bevelType)
                           : (BevelBorder) BorderFactory.createBevelBorder(bevelType,
                                SystemColor.controlLtHighlight,
                                SystemColor.control,
                                SystemColor.controlDkShadow,
                                SystemColor.control);
    }

    /**
     * Creates a thinner, less pronounced variety of lowered beveled border.
     *
     * @return  a reference to a new beveled border of the type <tt>BevelBorder.LOWERED</tt>
     *
     * @see     BevelBorder#LOWERED
     */
    public static BevelBorder createThinBevelBorder() {
        return createThinBevelBorder(BevelBorder.LOWERED);
    }

    /**
     * @return  the reference to this app's main window
     */
    public synchronized static Frame getMainWindow() {
        return mainWindow;
    }

    /**
     * Does any initialization work that must be done before any Swing
     * components are built.
     */
    public static void initLookAndFeel() {
        // If they haven't set "swing.defaultlaf" to something specific, then
        // we change to the system's default.
        if (System.getProperty("swing.defaultlaf") == null) {
            String laf = UIManager.getSystemLookAndFeelClassName();

            try {
                // Any failure to install the system look and feel is ignored, and the current one
                // stays in place.
                UIManager.setLookAndFeel(laf);
            }
            catch (Exception ex) {
                // Oh, well. If we can't, we can't.
            }
        }
    }

    /**
     * @return  <i>true</i> if we're using the Macintosh Aqua look and feel;
     *          <i>false</i> otherwise
     */
    public static boolean isAquaLaf() {
        // Compared by class name, since the Aqua class isn't available everywhere.
        return UIManager.getLookAndFeel().getClass().getName().equals("apple.laf.AquaLookAndFeel");
    }

    /**
     * Disects two arrays into a hierarchy of lists, showing what things were
     * removed (I.e.: occured in the <i>old</i> list but did not occur in the
     * <i>new</i> list), and what things were added (I.e.: occured in the
     * <i>new</i> list and did not occur in the <i>old</i> list). If a thing
     * occurs in both lists it is not noted. Elements are compared by identity.
     *
     * @param   oldList         the old contents
     * @param   newList         the new contents
     *
     * @return  a two-element <tt>ArrayList</tt> array. The first element is a list of
     *          things that were removed; The second element is a list of things
     *          that were added
     */
    public static ArrayList[] listDiff(Object[] oldList, Object[] newList) {
        ArrayList removed = new ArrayList();
        ArrayList added = new ArrayList();

        // This is done sort of "brute force" (it requires something like
        // n^2 operations).

        int jj, ii, cnt = newList.length;
        // First pass fills "added", second fills "removed"; with an empty old array every new
        // element is added, and vice versa.
        for (ii=0; ii<cnt; ii++) {
            Object newObj = newList[ii];

            // See if it's in the old list.
            int oldCnt = oldList.length;
            // jj lives outside the loop so that, afterwards, jj == oldCnt means no identical
            // element was found; equal but distinct objects count as different.
            for (jj=0; jj<oldCnt; jj++) {
                if (oldList[jj] == newObj) break;
            }

            // If it wasn't, add it to the "added" list.
            if (jj == oldCnt) added.add(newObj);
        }

        // Old {a, b} and new {b, c} give removed [a] and added [c]; a duplicate in one array that
        // is absent from the other is listed once per occurrence.
        cnt = oldList.length;
        for (ii=0; ii<cnt; ii++) {
            Object oldObj = oldList[ii];

            // See if it's in the new list.
            int newCnt = newList.length;
            for (jj=0; jj<newCnt; jj++) {
                if (newList[jj] == oldObj) break;
            }

            // If it wasn't, add it to the "removed" list.
            if (jj == newCnt) removed.add(oldObj);
        }

        // Each result list keeps the order its elements had in the source array.
        ArrayList retLists[] = new ArrayList[2];
        retLists[0] = removed;
        retLists[1] = added;

        return retLists;
    }

    /**
     * Disects two <tt>List</tt>s (such as <tt>ArrayList</tt>s
     * or <tt>Vector</tt>s) into a hierarchy of lists, showing what things were
     * removed (I.e.: occured in the <i>old</i> list but did not occur in the
     * <i>new</i> list), and what things were added (I.e.: occured in the
     * <i>new</i> list and did not occur in the <i>old</i> list). If a thing
     * occurs in both lists it is not noted. Elements are compared by identity.
     *
     * @param   oldList         the old contents
     * @param   newList         the new contents
     *
     * @return  a two-element <tt>ArrayList</tt> array. The first element is a list of
     *          things that were removed; The second element is a list of things
     *          that were added
     */
    public static ArrayList[] listDiff(List oldList, List newList) {
        // Same algorithm as the array version; elements are compared with ==, so the lists'
        // equals() is never used.
        ArrayList removed = new ArrayList();
        ArrayList added = new ArrayList();

        // This is done sort of "brute force" (it requires something like
        // n^2 operations).

        int jj, ii, cnt = newList.size();
        for (ii=0; ii<cnt; ii++) {
            Object newObj = newList.get(ii);

            // See if it's in the old list.
            int oldCnt = oldList.size();
            for (jj=0; jj<oldCnt; jj++) {
                if (oldList.get(jj) == newObj) break;
            }

            // If it wasn't, add it to the "added" list.
            if (jj == oldCnt) added.add(newObj);
        }

        cnt = oldList.size();
        for (ii=0; ii<cnt; ii++) {
            Object oldObj = oldList.get(ii);

            // See if it's in the new list.
            int newCnt = newList.size();
            for (jj=0; jj<newCnt; jj++) {
                if (newList.get(jj) == oldObj) break;
            }

            // If it wasn't, add it to the "removed" list.
            if (jj == newCnt) removed.add(oldObj);
        }

        ArrayList retLists[] = new ArrayList[2];
        retLists[0] = removed;
        retLists[1] = added;

        return retLists;
    }

    /**
     * Does the standard call to <tt>JOptionPane.showMessageDialog</tt> to
     * present a message box that only has an <b>OK</b> button.
     *
     * @param   title       the title of the message box
     * @param   msg         the desired message
     * @param   isError     <i>true</i> if it's an error; <i>false</i> if not
     *
     * @see     JOptionPane#showMessageDialog(java.awt.Component,java.lang.Object,java.lang.String,int)
     */
    public static void messageBox(String title, String msg, boolean isError) {
        int msgStyle = isError ? JOptionPane.ERROR_MESSAGE
                               : JOptionPane.PLAIN_MESSAGE;

        // The main window is the parent when one is set; with none, the parent is null and
        // JOptionPane picks its own default frame.
        JOptionPane.showMessageDialog(getMainWindow(), msg, title, msgStyle);
    }

    /**
     * Tries to open the specified URL in the system's web browser.
     *
     * @param   parent      the parent visual component
     * @param   url         the desired URL
     *
     * @see BrowserLauncher
     */
    public static void openURL(Component parent, String url) {
        try {
            BrowserLauncher.openURL(url);
        }
        catch (IOException ex) {
            // 128 is only an initial capacity; the buffer grows for longer URLs. The message shows
            // the URL so the user can enter it by hand.
            StringBuffer sb = new StringBuffer(128)
                .append("Unable to open your system's web browser.\n")
                .append("Please open a web browser and enter the\n")
                .append("following location:\n")
                .append(url);
            
            JOptionPane.showMessageDialog(parent, sb.toString(),
                                          "Web Browser Error",
                                          JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Goes to the Usbor documentation web site.
     *
     * @param   parent      the parent visual component
     *
     * @see     #openURL(java.awt.Component, String)
     */
    public static void openUsborWebHelp(Component parent) {
        openURL(parent, "http://www.vendor.example/tut-ref.html");
    }

    /**
     * Sets the reference to this app's main window.
     *
     * @param   inWin       the new main window
     */
    public synchronized static void setMainWindow(Frame inWin) {
        mainWindow = inWin;
    }

    /**
     * An attempt to workaround the bug where <tt>JFileChooser</tt> can choke
     * under certain Windows systems due to a failure of 
     * <tt>sun.awt.shell.ShellFolder.getIcon</tt> (Java Bug #4711700).
     */
    private static void workaroundFileChooserBug() {
        // The loop below counts retries from 10 down to 0, so it makes 11 attempts in all.
        final int RETRY_CNT = 10;

        try {
            // Loaded by name because sun.awt.shell.ShellFolder is an internal class; if it is
            // missing, the catch below ends the workaround silently.
            Class sfClass = Class.forName("sun.awt.shell.ShellFolder");

            Class strClass;

            // The String class is cached in stringClass after the first lookup.
            if (stringClass != null) strClass = stringClass;
            else strClass = stringClass = classForName("java.lang.String");

            Method shellFolderGet = sfClass.getMethod("get", new Class[] {strClass});
            Method shellFolderGetIcon = sfClass.getMethod("getIcon", new Class[] {Boolean.TYPE});

            boolean foundProblem = false;

            for (int retries = RETRY_CNT; retries >= 0; retries--) {

                // The shortcut folders are fetched again on every attempt.
                File shortcutPaths[] = (File[]) shellFolderGet.invoke(null, new Object[] {"fileChooserShortcutPanelFolders"});
                foundProblem = false;

                for (int ii = 0; ii < shortcutPaths.length; ii++) {

                    // Only ShellFolder entries have getIcon; plain File entries are passed over.
                    if (sfClass.isInstance(shortcutPaths[ii])) {
                        Object icon = shellFolderGetIcon.invoke(shortcutPaths[ii], new Object[] {Boolean.TRUE});

                        // A null icon marks the failure; the scan stops at the first one and the
                        // outer loop tries again.
                        if (icon == null) {
                            foundProblem = true;
                            Log.get().log(3, "info: Performed workaround for Java Bug #4711700");
                            break;
                        }
                    }
                }

                if (!foundProblem) {
                    // Every icon loaded, so we're done.
                    break;
                }
            }

            // Still true only when every one of the 11 attempts found a null icon.
            if (foundProblem) {
                // We'll just have to live with it.
                Log.get().log(1, "info: Failed to workaround Java Bug #4711700");
            }
        }
        catch (Exception ex) {
            // It's the best we can do.
        }
    }

    /**
     * Does any generic workarounds that are needed by the application.
     */
    public static void workarounds() {
        // Get the VM version, so as to only be implementing workarounds
        // that need to be dealt with on particular versions.
        //
        String javaVerStr = System.getProperty("java.vm.version", "");

        System.setProperty("sun.awt.noerasebackground", "true");
        Toolkit.getDefaultToolkit().setDynamicLayout(true);

        // On 1.4 VMs, use the workaround menu item UI.
        //
        if (javaVerStr.startsWith("1.4"))
            UIManager.getDefaults().put("MenuItemUI",
                                        "com.altavio.internal.ui.WorkaroundMenuItemUI");

        // The test depends on the look and feel already installed, so running this before
        // initLookAndFeel tests the earlier one; the match is case-sensitive.
        String laf = UIManager.getLookAndFeel().getClass().getName();

        // The file chooser workaround only applies to the Windows L&F on 1.4 VMs.
        if (laf.indexOf("windows") != -1 && javaVerStr.startsWith("1.4"))
            workaroundFileChooserBug();
    }
}
