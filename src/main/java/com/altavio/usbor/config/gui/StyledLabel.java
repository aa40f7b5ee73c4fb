package com.altavio.usbor.config.gui;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * JLabel extension that is immune to changes to the default label font which result
 * from switching LookAndFeels.
 */
public class StyledLabel extends JLabel {
	
	/**
	 * Starts at 0, which is Font.PLAIN. The JLabel constructor's updateUI() call therefore sees
	 * the plain style.
	 */
	private int style;

	public StyledLabel() {
		this("", Font.PLAIN);
	}

	public StyledLabel(int style) {
		this("", style);
	}

	public StyledLabel(String text) {
		this(text, Font.PLAIN);
	}

	public StyledLabel(String text, int style) {
		super(text);
		setStyle(style);
	}

	public int getStyle() {
		return style;
	}

	/**
	 * @param fontStyle
	 *            One of Font.PLAIN, Font.BOLD, ...
	 */
	public void setStyle(int fontStyle) {
		// A plain label hits no change here, so it keeps the default font object without deriving
		// a new one.
		if (style != fontStyle) {
			style = fontStyle;
			Font f = getFont();
			// The font can be null before a look and feel has supplied one. The style is still
			// stored for updateUI() to apply later.
			if (f != null)
				setFont(f.deriveFont(fontStyle));
		}
	}

	/**
	 * Eliminate the effect of LAF changes on the label fonts by reapplying the
	 * stored style to the current default label font.
	 */
	public void updateUI() {
		super.updateUI();
		// The current look and feel's label font is used rather than getFont(), so a style change
		// takes the new font's family and size.
		Font f = UIManager.getFont("Label.font");
		if (f != null)
			setFont(f.deriveFont(style));
	}
}
