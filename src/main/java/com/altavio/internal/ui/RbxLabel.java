package com.altavio.internal.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * 
 * <code>RbxLabel</code> is a <code>JLabel</code> that permits controlling
 * the preferred, minimum, and maximum sizes.
 * <p>
 * General use is as follows: 
 * <div><ul>
 *    <li>A label initially permits growth.
 *    <li>Call <code>setGrowthPrevented(<i>bool</i>)</code> to enable or disable growth
 *    prevention.
 *    <li>A label initially prevents shrinking.
 *    <li>Call <code>setShrinkingPrevented(<i>bool</i>)</code> to enable or disable
 *    shrinking prevention.
 *    <li>A label initially has no fixed "base" size.
 *    <li>Call <code>guessBiggestString(<i>str</i>)</code> to compute this "base" size 
 *    based on the supplied string, using the current font.  Call again to
 *    select a different string or simply recompute for the same string.
 * </ul></div>
 * In addition to the string label, <code>RbxLabel</code> has an <code>int</code>
 * data value serving as a user data area.
 * 
 * @see javax.swing.JLabel
 */
public class RbxLabel extends JLabel implements PropertyChangeListener {
   /**
    * Base size measured from fixedString. It also follows the preferred size in getPreferredSize
    * when only one of the two limits is on.
    */
   private final Dimension fixedSize = new Dimension();
   /**
    * When true, the next isValidateRoot call returns false, once.
    */
   private boolean fullRevalidate;
   private String fixedString;
   private int intData;
   private boolean needRecalc = true;
   private boolean preventGrowth = false;
   private boolean preventShrinking = true;

   public RbxLabel(String text, int horizontalAlignment) {
      super(text, horizontalAlignment);
      fixedString = "";//$NON-NLS-1$
      intData = 0;
      fullRevalidate = true;
      rbxInit();
   }

   public RbxLabel(String text) {
      super(text);

      fixedString = "";//$NON-NLS-1$
      intData = 0;
      fullRevalidate = true;
      rbxInit();
   }

   /**
    * Creates an <code>RbxLabel</code> instance with no image and with an empty
    * string for the title.
    */
   public RbxLabel() {
      super();
      fixedString = "";//$NON-NLS-1$
      intData = 0;
      fullRevalidate = true;
      rbxInit();
   }

   /**
    * {@inheritDoc}
    */
   public void addNotify() {
      // Measuring needs a displayable component, so a measurement deferred earlier happens here.
      super.addNotify();
      if (needRecalc)
         recalcFixedSize();
   }
   
   private void enforceMaxSize(Dimension d) {
      final Dimension fs = this.fixedSize;
      if (d.width > fs.width)
         d.width = fs.width;
      if (d.height > fs.height)
         d.height = fs.height;
   }
   
   private void enforceMinSize(Dimension d) {
      final Dimension fs = this.fixedSize;
      if (d.width < fs.width)
         d.width = fs.width;
      if (d.height < fs.height)
         d.height = fs.height;
   }

   /**
    * Returns the integer data value which can be associated with this label.
    * <p>
    * NB This is not promising a generic object storage mechanism; it's just for
    * tagging a specific numeric value.
    * 
    * @return the integer data value associated with this label
    */
   public int getIntData() {
      return intData;
   }

   /**
    * {@inheritDoc}
    */
   public Dimension getMaximumSize() {
      // With shrinking prevented, the maximum is raised to at least the base size.
      final Dimension max = super.getMaximumSize();
      if (preventShrinking)
         enforceMinSize(max);
      if (preventGrowth)
         enforceMaxSize(max);
      return max;
   }

   /**
    * {@inheritDoc}
    */
   public Dimension getMinimumSize() {
      final Dimension min = super.getMinimumSize();
      
      if (preventShrinking)
         enforceMinSize(min);
      if (preventGrowth)
         enforceMaxSize(min);
      return min;
   }

   /**
    * {@inheritDoc}
    */
   public Dimension getPreferredSize() {
      // With shrinking prevented and growth allowed, the base size ratchets up to the largest
      // preferred size seen. For example, base 60 and text needing 80 give base 80, and later
      // shorter text still gets 80. With only growth prevented, it ratchets down the same way.
      final Dimension pref = super.getPreferredSize();
      final Dimension fs = this.fixedSize;
      boolean sizeChanged = false;
      if (needRecalc) {
         recalcFixedSize();
         sizeChanged = true;
      }
      if (preventShrinking) {
         enforceMinSize(pref);
         if (!preventGrowth) {
            if (fs.width < pref.width) {
               fs.width = pref.width;
               sizeChanged = true;
            }
            if (fs.height < pref.height) {
               fs.height = pref.height;
               sizeChanged = true;
            }
         }
      }
      if (preventGrowth) {
         enforceMaxSize(pref);
         if (!preventShrinking) {
            if (fs.width > pref.width) {
               fs.width = pref.width;
               sizeChanged = true;
            }
            if (fs.height > pref.height) {
               fs.height = pref.height;
               sizeChanged = true;
            }
         }
      }
      // Deferred so the full revalidation is not started from inside layout.
      if (sizeChanged)
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               notifySizeWillChange();
            }
         });
      return pref;
   }

   /**
    * Specifies a string whose size will be used to compute the normal "base"
    * size of this label.  The label's text is not changed, nor are its actual
    * dimensions.
    * <p>
    * Valid only when size is affected by the current font.
    * 
    * @param minString the string whose size is to be measured
    */
   public void guessBiggestString(String minString) {
      // Only the base size changes; the displayed text is left alone.
      fixedString = minString;
      recalcFixedSize();
      notifySizeWillChange();
   }

   /**
    * Returns an indication whether growth beyond the label's current size is
    * disallowed.
    * 
    * @return <code>true</code> if the label prevents size increases, 
    *          <code>false</code> if not
    * @see #setGrowthPrevented
    */
   public boolean isGrowthPrevented() {
      return preventGrowth;
   }
   
   /**
    * Returns an indication whether shrinkage below the label's current size is
    * disallowed.
    * 
    * @return <code>true</code> if the label prevents size reductions, 
    *          <code>false</code> if not
    * @see #setShrinkingPrevented
    */
   public boolean isShrinkingPrevented() {
      return preventShrinking;
   }

   /**
    * {@inheritDoc}
    */
   public boolean isValidateRoot() {
      // The label is normally its own validate root, so its revalidation stops here. After
      // notifySizeWillChange, one call returns false so the change reaches ancestors.
      final boolean validateRoot = ! fullRevalidate;
      fullRevalidate = false;
      return validateRoot;
   }

   /**
    * Enacts a full revalidation, propagating all the way up to the roots.
    */
   protected void notifySizeWillChange() {
      fullRevalidate = true;
      revalidate();
      repaint();
   }

   /**
    * {@inheritDoc}
    */
   public void propertyChange(PropertyChangeEvent e) {
      // A font change remeasures the base size; revalidation is skipped when the font becomes
      // null.
      recalcFixedSize();
      if (e.getNewValue() != null)
         revalidate();
   }
   
   private void rbxInit() {
      addPropertyChangeListener("font", this); //$NON-NLS-1$
   }

   /**
    * needRecalc stays true if the label is not displayable or has no usable metrics, so addNotify
    * or getPreferredSize retries later. For example, a 50-pixel string with left and right insets
    * of 6 and 5 gives a width of 61.
    */
   private void recalcFixedSize() {
      needRecalc = true;
      
      if (!isDisplayable()) {
         return;
      }
      
      Graphics g = getGraphics();
      if (g instanceof Graphics2D) {
         final Graphics2D g2d = (Graphics2D) g;
         FontMetrics fm = g2d.getFontMetrics();
         if (fm != null) {
            final Insets ins = getInsets();
            final int prevW = fixedSize.width;
            final int prevH = fixedSize.height;
            fixedSize.width = fm.stringWidth(fixedString);
            fixedSize.height = fm.getHeight();
            if (ins != null) {
               fixedSize.width += ins.left + ins.right;
               fixedSize.height += ins.top + ins.bottom;
            }
            needRecalc = false;
         }
      }
      if (g != null)
         g.dispose();
   }
   
   /**
    * Controls whether growth beyond the label's fixed "base" size is disallowed. 
    * If the parameter value is <code>true</code>, calls to Swing layout methods 
    * can not result in a preferred, minimum, or maximum size larger than the 
    * label's fixed "base" size.
    * <p>
    * <em>Default: false</em>
    * 
    * @param noGrow whether no growth is permitted
    * @see #isGrowthPrevented
    * @see #setShrinkingPrevented
    */
   public void setGrowthPrevented(boolean noGrow) {
      // Turning a limit on remeasures the base size; turning it off keeps the current one.
      if (preventGrowth != noGrow) {
         preventGrowth = noGrow;
         if (noGrow) {
            recalcFixedSize();
         }
      }
   }

   /**
    * Permits external association of arbitrary data.
    * <p>
    * NB This is not promising a generic object storage mechanism; it's just
    * for tagging a specific numeric value.
    * 
    * @param newData the new integer data value to associate with this label
    */
   public void setIntData(int newData) {
      intData = newData;
   }

   /**
    * Controls whether shrinkage below the label's fixed "base" size is disallowed. 
    * If the parameter value is <code>true</code>, calls to Swing layout methods 
    * can not result in a preferred, minimum, or maximum size smaller than the 
    * label's fixed "base" size.
    * <p>  
    * <em>Default: true</em>
    * 
    * @param noShrink whether no shrinkage is permitted
    * @see #isShrinkingPrevented
    * @see #setGrowthPrevented
    */
   public void setShrinkingPrevented(boolean noShrink) {
      if (preventShrinking != noShrink) {
         preventShrinking = noShrink;
         if (noShrink) {
            recalcFixedSize();
         }
      }
   }
}
