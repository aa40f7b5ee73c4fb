/*
 * Holds shared static icon constants; each field gets its own blankIcon() call during class
 * initialisation, so no two fields share an icon object and none is null.
 */
package com.altavio.image;

import java.awt.image.BufferedImage;
import javax.swing.ImageIcon;

/**
 * The icons of the Altavio programs. The repository holds no art, so each icon is a blank
 * 16x16 placeholder made in code.
 */
public class RbxImages
{
	public static final ImageIcon icnAltavioIcon16 = blankIcon();
	public static final ImageIcon icnAltavioIconInv16 = blankIcon();

	public static final ImageIcon icnPrevRecord = blankIcon();
	public static final ImageIcon icnNextRecord = blankIcon();
	public static final ImageIcon icnUpRecord = blankIcon();
	public static final ImageIcon icnDownRecord = blankIcon();
	public static final ImageIcon icnFirstRecord = blankIcon();
	public static final ImageIcon icnLastRecord = blankIcon();

	public static final ImageIcon icnGreenLight = blankIcon();
	public static final ImageIcon icnRedLight = blankIcon();
	public static final ImageIcon icnHelp = blankIcon();

	/**
	 * The seven run controls, in the same order as their disabled forms below.
	 */
	public static final ImageIcon icnRun16 = blankIcon();
	public static final ImageIcon icnPause16 = blankIcon();
	public static final ImageIcon icnResume16 = blankIcon();
	public static final ImageIcon icnStop16 = blankIcon();
	public static final ImageIcon icnRunLine16 = blankIcon();
	public static final ImageIcon icnRunStep16 = blankIcon();
	public static final ImageIcon icnTeach16 = blankIcon();

	/**
	 * The disabled set matches the run set above field for field, so a control can switch between
	 * each pair.
	 */
	public static final ImageIcon icnRunDisabled16 = blankIcon();
	public static final ImageIcon icnPauseDisabled16 = blankIcon();
	public static final ImageIcon icnResumeDisabled16 = blankIcon();
	public static final ImageIcon icnStopDisabled16 = blankIcon();
	public static final ImageIcon icnRunLineDisabled16 = blankIcon();
	public static final ImageIcon icnRunStepDisabled16 = blankIcon();
	public static final ImageIcon icnTeachDisabled16 = blankIcon();

	/**
	 * A transparent 16x16 icon; making it needs no display, so it never throws.
	 */
	private static ImageIcon blankIcon()
	{
		// A new TYPE_INT_ARGB image starts with every pixel, alpha included, at zero, so the icon
		// is fully transparent.
		return new ImageIcon( new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB) );
	}

	/**
	 * Private, so the class only holds its constants and cannot be instantiated.
	 */
	private RbxImages()
	{
	}
}
