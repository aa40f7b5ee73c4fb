package com.altavio.nexway.gui;

import com.altavio.internal.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Statement;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/*
 * A JSplitPane that keeps its divider within the minimum sizes of its
 * components and drops its border when nested in another RbxSplitPane.
 *
 * stretchWindow() uses javax.swing.SwingUtilities.windowForComponent()
 * to get the top level window that contains this split pane.
 */

public class RbxSplitPane extends JSplitPane {

    /**
     * Persistence delegate for java.beans encoding. Orientation and resize weight are written only
     * when they differ from the freshly built instance. The left and right components are always
     * written, and only after the orientation, so they are set on a pane that already has its
     * final orientation.
     */
    static class RbxSplitPanePersistenceDelegate extends DefaultPersistenceDelegate {

        protected void initialize(Class type, Object oldInstance, Object newInstance, Encoder out) {
            RbxSplitPane oldSp = (RbxSplitPane) oldInstance;
            RbxSplitPane newSp = (RbxSplitPane) newInstance;

            // leftComponent
            Component leftComp = oldSp.getLeftComponent();
            // rightComponent
            Component rightComp = oldSp.getRightComponent();
            // orientation
            int orien = oldSp.getOrientation();
            if (orien != newSp.getOrientation()) {
                out.writeStatement(new Statement(oldInstance, "setOrientation", new Object[] { new Integer(orien)
                }));
            }

            // resizeWeight
            double weight = oldSp.getResizeWeight();
            if (weight != newSp.getResizeWeight()) {
                out.writeStatement(new Statement(oldInstance, "setResizeWeight", new Object[] { new Double(weight)
                }));
            }

            out.writeStatement(new Statement(oldInstance, "setLeftComponent", new Object[] { leftComp
            }));
            out.writeStatement(new Statement(oldInstance, "setRightComponent", new Object[] { rightComp
            }));

        }
    }

    static int instanceCounter = 0;

    /**
     * Per-instance sequence number taken from the shared instanceCounter; it only tags the
     * stretchWindow trace messages.
     */
    int instanceNum = instanceCounter++;

    public RbxSplitPane(int newOrientation, Component newLeftComponent, Component newRightComponent) {
        super(newOrientation, newLeftComponent, newRightComponent);
    }

    public RbxSplitPane(int newOrientation, boolean newContinuousLayout, Component newLeftComponent,
                        Component newRightComponent) {

        super(newOrientation, newContinuousLayout, newLeftComponent, newRightComponent);

    }

    public RbxSplitPane(int newOrientation, boolean newContinuousLayout) {

        super(newOrientation, newContinuousLayout);

    }

    public RbxSplitPane(int newOrientation) {

        // Continuous layout is off for this constructor.
        super(newOrientation, false);

    }

    public RbxSplitPane() {

    }

    /**
     * The parent is only known once the pane is attached, so the border rule is applied here. A
     * nested split pane drops its border to avoid a double frame. Otherwise the look-and-feel
     * border is restored only when none is set, so a border set by the caller is kept.
     */
    public void addNotify() {

        super.addNotify();

        // Get the parent of this component.
        Container parent = getParent();

        // Determine whether the parent of this JSplitPane
        // is also a JSplitPane. If so, set the the border
        // to null.

        if (parent instanceof RbxSplitPane) {
            setBorder(null);
        } else {
            if (getBorder() == null) {
                setBorder(UIManager.getBorder("SplitPane.border"));
            }
        }

    }

    /**
	 * Lays out the split pane, then moves the divider back within the minimum sizes of the components if
	 * layoutFixup() reports that it is out of range.
	 */
    public void doLayout() {

        // The first layout runs first so that size and divider location are current before
        // layoutFixup() checks them.
        super.doLayout();

        if (isDisplayable() && getLayout() != null) {

            try {

                int fix = layoutFixup();

                // Both -1 (minimum sizes cannot fit) and -2 (nothing to change) leave the divider
                // where it is.
                if (fix >= 0) {

                    setDividerLocation(fix);

                    // A second layout pass places the components at the corrected divider
                    // location.
                    super.doLayout();
                }

            } catch (Exception e) {
            }
        }

        return;
    }

    /**
	 * Returns true if <code>c</code> is the leftComponent of this RbxSplitPane.
	 */
    public boolean isLeftComponent(Component c) {

        return (c == leftComponent);

    }

    /**
	 * Returns true if <code>c</code> is the rightComponent of this RbxSplitPane.
	 */
    public boolean isRightComponent(Component c) {

        return (c == rightComponent);

    }

    /**
	 * Returns false so that validation is passed on to the parent.
	 */
    public boolean isValidateRoot() {

        // JSplitPane normally is a validate root. Returning false makes revalidate() travel up to
        // the parent, so the enclosing containers resize too.
        return false;

    }

    /**
	 * Returns the divider location that honors the minimum sizes of both components, -2 if no change is needed
	 * (or the size is unknown), or -1 if the minimum sizes cannot both be honored.
	 */
    public int layoutFixup() {
        // Example, horizontal: size 400x300, no insets, divider size 10, so availWidth is 390.
        // With left minimum 100 and right minimum 150, the valid range is 100..240. A divider at
        // 50 returns 100, one at 300 returns 240, and one at 150 returns -2. A left minimum of 250
        // leaves extraWidth at -10 and returns -1.
        int retVal;

        int availWidth, availHeight;
        int leftInset, rightInset, topInset, bottomInset;
        int leftMinimumWidth, leftMinimumHeight;
        int rightMinimumWidth, rightMinimumHeight;
        int extraWidth;
        int maxDividerLocation, minDividerLocation;

        availWidth = getWidth();
        availHeight = getHeight();

        // A zero size means the pane has not been laid out yet, so there is nothing to correct.
        if ((availWidth == 0) || (availHeight == 0)) {
            return -2;
        }

        Insets insets = getInsets();

        if (insets == null) {
            leftInset = rightInset = topInset = bottomInset = 0;
        } else {
            leftInset = insets.left;
            rightInset = insets.right;
            topInset = insets.top;
            bottomInset = insets.bottom;
        }

        availWidth -= leftInset + rightInset;
        availHeight -= topInset + bottomInset;

        leftMinimumWidth = leftMinimumHeight = 0;

        Component lc = leftComponent;

        // Hidden or absent components need no space.
        if (lc != null && lc.isVisible()) {

            Dimension min = lc.getMinimumSize();

            leftMinimumWidth = min.width;
            leftMinimumHeight = min.height;
        }

        rightMinimumWidth = rightMinimumHeight = 0;

        Component rc = rightComponent;

        if (rc != null && rc.isVisible()) {

            Dimension min = rc.getMinimumSize();

            rightMinimumWidth = min.width;
            rightMinimumHeight = min.height;
        }

        // For a vertical split, work along the height instead of the width.
        if (orientation == VERTICAL_SPLIT) {

            int tmp = availWidth;

            availWidth = availHeight;
            availHeight = tmp;

            tmp = leftInset;
            leftInset = topInset;
            topInset = tmp;

            tmp = rightMinimumWidth;
            rightMinimumWidth = rightMinimumHeight;
            rightMinimumHeight = tmp;

            tmp = leftMinimumWidth;
            leftMinimumWidth = leftMinimumHeight;
            leftMinimumHeight = tmp;
        }

        availWidth -= getDividerSize();

        extraWidth = availWidth - leftMinimumWidth - rightMinimumWidth;

        // Each component's minimum across the split must also fit, or no divider position can
        // satisfy both.
        if ((extraWidth >= 0) && (leftMinimumHeight <= availHeight)
            && (rightMinimumHeight <= availHeight)) {

            int divLoc = getDividerLocation();

            // A negative location means none has been set yet; the UI chooses one itself.
            if (divLoc < 0) {

                retVal = -2;

            } else {

                minDividerLocation = leftMinimumWidth + leftInset;

                maxDividerLocation = availWidth - rightMinimumWidth + leftInset;

                if (divLoc < minDividerLocation) {

                    retVal = minDividerLocation;

                } else if (divLoc > maxDividerLocation) {

                    retVal = maxDividerLocation;

                } else {

                    retVal = -2;
                }
            }

        } else {

            retVal = -1;
        }

        return retVal;
    }

    /**
	 * Get the enclosing window of this JSplitPane and set its height and width to the max of its current size,
	 * its minimum size and its preferred size.
	 */
    void stretchWindow() {

        Window w = SwingUtilities.windowForComponent(this);

        if (w != null) {

            Dimension winMin = w.getMinimumSize();
            Dimension winPref = w.getPreferredSize();
            Dimension winSiz = w.getSize();

            Log.get().trace(this, "stretchWindow", "Stretching Window " + instanceNum);
            Log.get().trace(this, "stretchWindow", "winPref: " + winPref.toString());
            Log.get().trace(this, "stretchWindow", "winMin: " + winMin.toString());
            Log.get().trace(this, "stretchWindow", "winSiz: " + winSiz.toString());

            winMin.width = Math.max(winMin.width, Math.max(winPref.width, winSiz.width));
            winMin.height = Math.max(winMin.height, Math.max(winPref.height, winSiz.height));

            w.setSize(winMin);

            Log.get().trace(this, "stretchWindow", "Stretching Window Done " + instanceNum);
            Log.get().trace(this, "stretchWindow", "Validating Window Done " + instanceNum);

        }
    }

    /**
	 * Update the appearance of the SplitPane. See superclass's documentation.
	 */
    public void updateUI() {

        // A look-and-feel change can install a border again, so the nested-pane rule is re-applied
        // after super.updateUI().
        super.updateUI();

        // Get the parent of this split pane.
        Container parent = getParent();
        // Determine whether the parent of this split pane
        // is also a split pane. If the parent is a split pane
        // set the border to null.

        if (parent instanceof RbxSplitPane) {
            setBorder(null);
        } else {
            if (getBorder() == null) {
                setBorder(UIManager.getBorder("SplitPane.border"));
            }
        }

    }

}
