/*
 * Builds a Swing window that shows a camera image, a scrollable list of detected cognits with
 * their fits, and a panel for editing cognition parameters. A subclass supplies the camera side
 * through the abstract methods. It pushes images, cognit arrays, active parameters and connection
 * status in, and it receives applied parameters and subscription checks back. The glass pane takes
 * every mouse event and forwards it to the deepest component under the pointer; a press can select
 * a score card directly or by a click inside a cognit's bounds on the image. The ScoreBoard fires
 * a "selected" property change, and that makes the image panel outline the chosen cognit.
 */
package com.altavio.internal.ui;

import com.altavio.image.RbxImages;
import com.altavio.nexway.Cognit;
import com.altavio.nexway.CognitionParams;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

public abstract class AbstractCognitFrame extends JFrame
{


	/**
	 * ScoreCard swaps between these two shared border instances to show whether it is selected;
	 * one pair serves all cards.
	 */
	static final Border SELECTED_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	static final Border UNSELECTED_BORDER = BorderFactory.createEtchedBorder();

	/**
	 * Image panel that draws a gray rectangle over the image at the bounds of the active cognit,
	 * or draws no rectangle when none is set.
	 */
	private static class CognitImagePanel extends ImagePanel
	{

		/**
		 * Null means no outline is drawn; set only through setActiveCognit so a repaint follows.
		 */
		private Cognit cognit = null;
		/**
		 * Reused buffer passed back to getInsets so each paint does not allocate a new Insets.
		 */
		private Insets insets = null;

		private CognitImagePanel(int width, int height, int type)
		{
			super(width, height, type);
		}

		private CognitImagePanel()
		{
			super(null);
		}

		public void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			if (cognit != null) {
				insets = getInsets(insets);
				// Cognit bounds are in image pixels, so the border insets shift them into panel
				// coordinates; e.g. minX 10.7 with a left inset of 2 draws at 12, because the cast
				// truncates before the inset is added.
				int minX = (int) cognit.getMinX() + insets.left;
				int maxX = (int) cognit.getMaxX() + insets.left;
				int minY = (int) cognit.getMinY() + insets.top;
				int maxY = (int) cognit.getMaxY() + insets.top;
				Graphics2D g2 = (Graphics2D) g;
				// The previous color is restored so any later painting with the same Graphics is
				// not left gray.
				Color prevColor = g2.getColor();
				g2.setColor(Color.GRAY);
				g2.drawRect(minX, minY, maxX - minX, maxY - minY);
				g2.setColor(prevColor);
			}
		}

		/**
		 * Assigning the field alone would not redraw, so repaint is requested; null clears the
		 * outline.
		 */
		private void setActiveCognit(Cognit cognit)
		{
			this.cognit = cognit;
			repaint();
		}
	}

	/**
	 * Keeps three parameter sets: localParams mirrors the editable controls, activeParams mirrors
	 * what the camera last reported, and lastAppliedParams is the buffer handed to the frame on
	 * apply. Each row shows a local control beside an active label, and the active label turns
	 * bold when the two values differ.
	 */
	private static class CognitionParamsPanel extends JPanel
	{


		/**
		 * Formats active gain and ratio labels with two to four decimals, e.g. 1.5 shows "1.50"
		 * and 0.123456 shows "0.1235".
		 */
		private static final DecimalFormat FLOAT_FORMATTER = new DecimalFormat("0.00##");

		/**
		 * Same pattern as FLOAT_FORMATTER, reused for the spinner editors; its length of 6 also
		 * sets every spinner's column width.
		 */
		private static final String FLOAT_PATTERN = "0.00##";

		private ApplyAction actApply;
		/**
		 * The three final param sets are updated with setAll, so their references never change and
		 * listeners may hold them.
		 */
		private final CognitionParams activeParams;
		private Font boldLabelFont;
		private JButton btnApply;
		private JButton btnLoadActive;
		private JButton btnLoadDefault;
		private JCheckBox chkBrightObj;
		private AbstractCognitFrame frame;
		private final CognitionParams lastAppliedParams;
		private RbxLabel lblBgPolyOrder;
		private RbxLabel lblBlue;
		private RbxLabel lblBrightObj;
		private RbxLabel lblFitDisplayGain;
		private RbxLabel lblGreen;
		private RbxLabel lblMaxBlobPixels;
		private RbxLabel lblMaxFits;
		private RbxLabel lblMinBlobPixels;
		private RbxLabel lblMinBlobRatio;
		private RbxLabel lblRadialBoundSamps;
		private RbxLabel lblRed;
		private RbxLabel lblThreshold;
		private final CognitionParams localParams;
		private Font normalLabelFont;
		private JPanel pnlSpinners;
		private JSpinner spnBgPolyOrder;
		private JSpinner spnBlue;
		private JSpinner spnFitDisplayGain;
		private JSpinner spnGreen;
		private JSpinner spnMaxBlobPixels;
		private JSpinner spnMaxFits;
		private JSpinner spnMinBlobPixels;
		private JSpinner spnMinBlobRatio;
		private JSpinner spnRed;
		private JSpinner spnThreshold;

		/**
		 * actApply must exist before initHooks wires it to the apply button. Any exception from
		 * the init steps is printed and swallowed, leaving the panel as far along as it got.
		 */
		private CognitionParamsPanel(AbstractCognitFrame cognitFrame)
		{
			btnLoadDefault = new JButton();
			btnLoadActive = new JButton();
			btnApply = new JButton();
			pnlSpinners = new JPanel();
			chkBrightObj = new JCheckBox();
			spnThreshold = new JSpinner();
			spnRed = new JSpinner();
			spnGreen = new JSpinner();
			spnBlue = new JSpinner();
			spnBgPolyOrder = new JSpinner();
			spnMinBlobPixels = new JSpinner();
			spnMaxBlobPixels = new JSpinner();
			spnMinBlobRatio = new JSpinner();
			spnMaxFits = new JSpinner();
			spnFitDisplayGain = new JSpinner();
			lblBrightObj = new RbxLabel();
			lblThreshold = new RbxLabel();
			lblRed = new RbxLabel();
			lblGreen = new RbxLabel();
			lblBlue = new RbxLabel();
			lblBgPolyOrder = new RbxLabel();
			lblMinBlobPixels = new RbxLabel();
			lblMaxBlobPixels = new RbxLabel();
			lblMinBlobRatio = new RbxLabel();
			lblRadialBoundSamps = new RbxLabel();
			lblMaxFits = new RbxLabel();
			lblFitDisplayGain = new RbxLabel();
			localParams = new CognitionParams();
			activeParams = new CognitionParams();
			lastAppliedParams = new CognitionParams();
			normalLabelFont = null;
			boldLabelFont = null;
			actApply = new ApplyAction();
			frame = cognitFrame;
			try {
				initConfig();
				initLayout();
				initHooks();
				initDefaults();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Lays out one three-column row: title, local control, active value. The right inset is
		 * widened by 4 for the first two cells and restored afterward, and the two value columns
		 * split spare width evenly (weight 0.5 each). The shared gbc ends pointing at column 0 of
		 * the next row, which later calls rely on.
		 */
		private void addControl(JLabel lblTitle, Component cmpLocal, Component cmpActive, GridBagConstraints gbc)
		{
			gbc.gridwidth = 1;
			gbc.anchor = GridBagConstraints.LINE_START;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets.right += 4;
			gbc.weightx = 0;
			pnlSpinners.add(lblTitle, gbc);
			gbc.gridx++;
			gbc.weightx = 0.5;
			pnlSpinners.add(cmpLocal, gbc);
			gbc.gridx++;
			gbc.insets.right -= 4;
			gbc.weightx = 0.5;
			pnlSpinners.add(cmpActive, gbc);
			gbc.gridx++;
			gbc.gridx = 0;
			gbc.gridy++;
		}

		/**
		 * Gives the active label its bevel border and wraps the title in a plain label before
		 * adding the row.
		 */
		private void addControl(String title, Component cmpLocal, JLabel lblActive, GridBagConstraints gbc)
		{
			lblActive.setBorder(UiUtils.createThinBevelBorder());
			addControl(new JLabel(title), cmpLocal, lblActive, gbc);
		}

		/**
		 * The header uses the same row routine so its bold titles line up with the columns below.
		 */
		private void addControlHeader(GridBagConstraints gbc)
		{
			JLabel lblName = new JLabel("Parameter");
			lblName.setFont(lblName.getFont().deriveFont(Font.BOLD));
			lblName.setHorizontalAlignment(SwingConstants.CENTER);
			JLabel lblLocal = new JLabel("Local");
			lblLocal.setFont(lblLocal.getFont().deriveFont(Font.BOLD));
			lblLocal.setHorizontalAlignment(SwingConstants.CENTER);
			JLabel lblActive = new JLabel("Active");
			lblActive.setFont(lblActive.getFont().deriveFont(Font.BOLD));
			lblActive.setHorizontalAlignment(SwingConstants.CENTER);
			addControl(
				lblName, lblLocal, lblActive, gbc
			);
		}

		/**
		 * Runs only while the panel is shown; the F9 binding on the root pane would otherwise push
		 * hidden edits. Local values are copied into lastAppliedParams, so the frame receives the
		 * same buffer instance on every apply, never the live localParams.
		 */
		private void applyParams()
		{
			if (isVisible()) {
				getLocalParams(lastAppliedParams);
				frame.setCamCognitionParams(lastAppliedParams);
			}
		}

		/**
		 * A model built from doubles makes getValue return Double, which stateChanged reads
		 * through Number.
		 */
		private void configureFloatSpinner(JSpinner spinner, double def, double min, double max, double step)
		{
			spinner.setModel(new SpinnerNumberModel(def, min, max, step));
			installCustomEditor(spinner, FLOAT_PATTERN, FLOAT_PATTERN.length());
		}

		/**
		 * The "0" pattern shows no decimals, while the column count still follows FLOAT_PATTERN so
		 * int and float spinners are equally wide.
		 */
		private void configureIntSpinner(JSpinner spinner, int def, int min, int max, int step)
		{
			spinner.setModel(new SpinnerNumberModel(def, min, max, step));
			installCustomEditor(spinner, "0", FLOAT_PATTERN.length());
		}

		/**
		 * Right-aligns the value and sizes the label from a sample string so the width does not
		 * jump as values change.
		 */
		private void configureParamLabel(RbxLabel lbl, String maxGuess)
		{
			lbl.setHorizontalAlignment(SwingConstants.TRAILING);
			lbl.guessBiggestString(maxGuess);
		}

		/**
		 * Copies into cp, or into a new object when cp is null, so callers never get the live
		 * localParams.
		 */
		private CognitionParams getLocalParams(CognitionParams cp)
		{
			if (cp == null) {
				cp = new CognitionParams();
			}
			cp.setAll(localParams);
			return cp;
		}

		/**
		 * Each spinner takes its default, minimum and maximum from the CognitionParams tables,
		 * with a step suited to the field; e.g. Max Blob Pixels moves by 100 while Bg Poly Order
		 * moves by 1.
		 */
		private void initConfig()
		{
			//////////
			// BUTTONS
			////////
			btnLoadDefault.setText("Default Values");
			btnLoadActive.setText("Active Values");

			/////////
			// SPINNERS
			//////

			CognitionParams minParams = CognitionParams.getMinimums();
			CognitionParams maxParams = CognitionParams.getMaximums();
			CognitionParams defParams = CognitionParams.getDefaults();

			chkBrightObj.setSelected(defParams.getBrightObjects());

			configureFloatSpinner(spnThreshold, defParams.getThresholdGain(), minParams.getThresholdGain(), maxParams.getThresholdGain(), 0.1);

			configureFloatSpinner(spnRed, defParams.getRedGain(), minParams.getRedGain(), maxParams.getRedGain(), 0.05);

			configureFloatSpinner(spnGreen, defParams.getGreenGain(), minParams.getGreenGain(), maxParams.getGreenGain(), 0.05);

			configureFloatSpinner(spnBlue, defParams.getBlueGain(), minParams.getBlueGain(), maxParams.getBlueGain(), 0.05);

			configureIntSpinner(spnBgPolyOrder, defParams.getBgPolyOrder(), minParams.getBgPolyOrder(), maxParams.getBgPolyOrder(), 1);

			configureIntSpinner(spnMinBlobPixels, defParams.getMinBlobPixels(), minParams.getMinBlobPixels(), maxParams.getMinBlobPixels(), 10);

			configureIntSpinner(spnMaxBlobPixels, defParams.getMaxBlobPixels(), minParams.getMaxBlobPixels(), maxParams.getMaxBlobPixels(), 100);

			configureFloatSpinner(spnMinBlobRatio, defParams.getMinBlobRatio(), minParams.getMinBlobRatio(), maxParams.getMinBlobRatio(), 0.01);

			configureIntSpinner(spnMaxFits, defParams.getMaxFits(), minParams.getMaxFits(), maxParams.getMaxFits(), 1);

			configureIntSpinner(spnFitDisplayGain, defParams.getFitDisplayGain(), minParams.getFitDisplayGain(), maxParams.getFitDisplayGain(), 100);


			/////////
			// LABELS
			//////

			String floatGuess = Float.toString(55.5555f);
			// The samples are a float with four decimals and an eight-digit integer, used only to
			// size the active labels.
			String intGuess = Integer.toString(55555555);

			configureParamLabel(lblBrightObj, Boolean.toString(false));

			configureParamLabel(lblThreshold, floatGuess);

			configureParamLabel(lblRed, floatGuess);

			configureParamLabel(lblGreen, floatGuess);

			configureParamLabel(lblBlue, floatGuess);

			configureParamLabel(lblBgPolyOrder, intGuess);

			configureParamLabel(lblMinBlobPixels, intGuess);

			configureParamLabel(lblMaxBlobPixels, intGuess);

			configureParamLabel(lblMinBlobRatio, floatGuess);

			configureParamLabel(lblRadialBoundSamps, intGuess);

			configureParamLabel(lblMaxFits, intGuess);

			configureParamLabel(lblFitDisplayGain, intGuess);
		}

		/**
		 * Apply and "Active Values" stay disabled until updateControls reports a connected camera.
		 */
		private void initDefaults()
		{
			actApply.setEnabled(false);
			btnLoadActive.setEnabled(false);
		}

		/**
		 * One ControlHandler serves every control and tells them apart by event source. The apply
		 * button takes the Action itself so the button, its mnemonic and the F9 binding share a
		 * single enabled state.
		 */
		private void initHooks()
		{
			ControlHandler controlHandler = new ControlHandler();

			// the checkbox reports both selection states as item events
			chkBrightObj.addItemListener(controlHandler);

			// spinners report their changes as change events
			spnThreshold.addChangeListener(controlHandler);
			spnRed.addChangeListener(controlHandler);
			spnGreen.addChangeListener(controlHandler);
			spnBlue.addChangeListener(controlHandler);
			spnBgPolyOrder.addChangeListener(controlHandler);
			spnMinBlobPixels.addChangeListener(controlHandler);
			spnMaxBlobPixels.addChangeListener(controlHandler);
			spnMinBlobRatio.addChangeListener(controlHandler);
			spnMaxFits.addChangeListener(controlHandler);
			spnFitDisplayGain.addChangeListener(controlHandler);

			// load buttons report clicks as action events
			btnLoadDefault.addActionListener(controlHandler);
			btnLoadActive.addActionListener(controlHandler);
			btnApply.setAction(actApply);
		}

		/**
		 * Rows are added in a fixed order beneath a header, then the apply button spans all
		 * columns. A glue cell with weighty 1 sits between the spinner panel and the load panel
		 * and pushes the load buttons to the bottom.
		 */
		private void initLayout()
		{
			/////////
			// SPINNER PANEL
			///////
			Border bdrOuter = BorderFactory.createEtchedBorder();
			Border bdrInner = BorderFactory.createEmptyBorder(2, 4, 2, 4);
			pnlSpinners.setBorder(BorderFactory.createCompoundBorder(bdrOuter, bdrInner));
			pnlSpinners.setLayout(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.insets = new Insets(2, 0, 0, 0);

			gbc.gridx = 0;
			gbc.gridy = 0;
			addControlHeader(gbc);

			chkBrightObj.setHorizontalAlignment(SwingConstants.RIGHT);
			addControl("Bright Objects", chkBrightObj, lblBrightObj, gbc);

			addControl("Threshold Gain", spnThreshold, lblThreshold, gbc);
			addControl("Red Gain", spnRed, lblRed, gbc);
			addControl("Green Gain", spnGreen, lblGreen, gbc);
			addControl("Blue Gain", spnBlue, lblBlue, gbc);
			addControl("Bg Poly Order", spnBgPolyOrder, lblBgPolyOrder, gbc);
			addControl("Min Blob Pixels", spnMinBlobPixels, lblMinBlobPixels, gbc);
			addControl("Max Blob Pixels", spnMaxBlobPixels, lblMaxBlobPixels, gbc);
			addControl("Min Blob Ratio", spnMinBlobRatio, lblMinBlobRatio, gbc);
			addControl("Max Fits", spnMaxFits, lblMaxFits, gbc);
			addControl("Fit Display Gain", spnFitDisplayGain, lblFitDisplayGain, gbc);

			// The last addControl already advanced gridy, so the button gets its own full-width
			// centered row; the extra top inset of 4 separates it from the last parameter row.
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0.5;
			gbc.gridx = 0;
			gbc.insets.top += 4;
			pnlSpinners.add(btnApply, gbc);

			gbc.gridy++;

			////////
			// LOAD PANEL
			//////
			JPanel pnlLoad = new JPanel();
			pnlLoad.setLayout(new GridBagLayout());
			GridBagConstraints gbcLoad = new GridBagConstraints();
			gbcLoad.gridx = 0;
			gbcLoad.gridy = 0;
			gbcLoad.weightx = 0.5;
			pnlLoad.add(btnLoadDefault, gbcLoad);
			gbcLoad.gridx++;
			pnlLoad.add(btnLoadActive, gbcLoad);
			pnlLoad.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Set Local Parameters To:"));

			//////////
			// PANEL
			////////
			//and the panel itself
			setLayout(new GridBagLayout());
			GridBagConstraints gbcThis = new GridBagConstraints();
			gbcThis.gridx = 0;
			gbcThis.gridy = 0;
			gbcThis.weightx = 0.5;
			gbcThis.fill = GridBagConstraints.HORIZONTAL;
			add(pnlSpinners, gbcThis);
			gbcThis.gridy++;
			gbcThis.weighty = 1;
			add(Box.createGlue(), gbcThis);
			gbcThis.gridy++;
			gbcThis.weighty = 0;
			add(pnlLoad, gbcThis);
		}

		/**
		 * Replaces the default editor so the spinner shows the given number pattern at a fixed
		 * width.
		 */
		private void installCustomEditor(JSpinner spinner, String fmt, int cols)
		{
			JSpinner.NumberEditor ed = new JSpinner.NumberEditor(spinner, fmt);
			ed.getTextField().setColumns(cols);
			spinner.setEditor(ed);
		}

		/**
		 * Pulls the camera's current params from the subclass; setLocalParams ignores a null
		 * result.
		 */
		private void loadActiveParams()
		{
			setLocalParams(frame.getCamCognitionParams());
		}

		private void loadDefaultParams()
		{
			setLocalParams(CognitionParams.getDefaults());
		}

		/**
		 * Null is ignored. Gains and ratio go through FLOAT_FORMATTER and integers print plainly,
		 * then the copy into activeParams must come before updateDiffs so the bold state compares
		 * against the new values.
		 */
		private void setActiveParams(CognitionParams cp)
		{
			if (cp == null) {
				return;
			}
			lblBrightObj.setText(Boolean.toString(cp.getBrightObjects()));
			lblThreshold.setText(FLOAT_FORMATTER.format(cp.getThresholdGain()));
			lblRed.setText(FLOAT_FORMATTER.format(cp.getRedGain()));
			lblGreen.setText(FLOAT_FORMATTER.format(cp.getGreenGain()));
			lblBlue.setText(FLOAT_FORMATTER.format(cp.getBlueGain()));
			lblBgPolyOrder.setText(Integer.toString(cp.getBgPolyOrder()));
			lblMinBlobPixels.setText(Integer.toString(cp.getMinBlobPixels()));
			lblMaxBlobPixels.setText(Integer.toString(cp.getMaxBlobPixels()));
			lblMinBlobRatio.setText(FLOAT_FORMATTER.format(cp.getMinBlobRatio()));
			lblMaxFits.setText(Integer.toString(cp.getMaxFits()));
			lblFitDisplayGain.setText(Integer.toString(cp.getFitDisplayGain()));
			activeParams.setAll(cp);
			updateDiffs();
		}

		/**
		 * Setting each control may fire its listener, which updates one field of localParams. The
		 * final setAll then makes every field equal to cp even where a control fired no event
		 * because its value was unchanged, and updateDiffs refreshes all the bold markers.
		 */
		private void setLocalParams(CognitionParams cp)
		{
			if (cp == null) {
				return;
			}
			chkBrightObj.setSelected(cp.getBrightObjects());
			// The spinner models were built with double values, so the gains and ratio are set
			// as Double values to match their bounds.
			spnThreshold.setValue(new Double(cp.getThresholdGain()));
			spnRed.setValue(new Double(cp.getRedGain()));
			spnGreen.setValue(new Double(cp.getGreenGain()));
			spnBlue.setValue(new Double(cp.getBlueGain()));
			spnBgPolyOrder.setValue(new Integer(cp.getBgPolyOrder()));
			spnMinBlobPixels.setValue(new Integer(cp.getMinBlobPixels()));
			spnMaxBlobPixels.setValue(new Integer(cp.getMaxBlobPixels()));
			spnMinBlobRatio.setValue(new Double(cp.getMinBlobRatio()));
			spnMaxFits.setValue(new Integer(cp.getMaxFits()));
			spnFitDisplayGain.setValue(new Integer(cp.getFitDisplayGain()));
			localParams.setAll(cp);
			updateDiffs();
		}

		/**
		 * Fonts are derived lazily from the first label seen, because a label's font can be null
		 * before its look is installed; in that case nothing changes. The font is set only when it
		 * differs, avoiding needless relayout.
		 */
		private void updateActiveFont(JLabel lblActiveParam, boolean diff)
		{
			// lazy init if necessary
			if (normalLabelFont == null) {
				Font f = lblActiveParam.getFont();
				if (f == null) {
					return;
				}
				normalLabelFont = f.deriveFont(Font.PLAIN);
				boldLabelFont = f.deriveFont(Font.BOLD);
			}
			Font newFont = (diff ? boldLabelFont : normalLabelFont);
			if (!newFont.equals(lblActiveParam.getFont())) {
				lblActiveParam.setFont(newFont);
			}
		}

		/**
		 * Apply and load-active need a connected camera; load-default is always available.
		 */
		private void updateControls(boolean camConnected)
		{
			actApply.setEnabled(camConnected);
			btnLoadActive.setEnabled(camConnected);
		}

		/**
		 * Recomputes every row's bold marker from scratch; used after bulk changes, while single
		 * edits go through ControlHandler.
		 */
		private void updateDiffs()
		{
			updateActiveFont(lblBrightObj, localParams.getBrightObjects() != activeParams.getBrightObjects());
			updateActiveFont(lblThreshold, localParams.getThresholdGain() != activeParams.getThresholdGain());
			updateActiveFont(lblRed, localParams.getRedGain() != activeParams.getRedGain());
			updateActiveFont(lblGreen, localParams.getGreenGain() != activeParams.getGreenGain());
			updateActiveFont(lblBlue, localParams.getBlueGain() != activeParams.getBlueGain());
			updateActiveFont(lblBgPolyOrder, localParams.getBgPolyOrder() != activeParams.getBgPolyOrder());
			updateActiveFont(lblMinBlobPixels, localParams.getMinBlobPixels() != activeParams.getMinBlobPixels());
			updateActiveFont(lblMaxBlobPixels, localParams.getMaxBlobPixels() != activeParams.getMaxBlobPixels());
			updateActiveFont(lblMinBlobRatio, localParams.getMinBlobRatio() != activeParams.getMinBlobRatio());
			updateActiveFont(lblMaxFits, localParams.getMaxFits() != activeParams.getMaxFits());
			updateActiveFont(lblFitDisplayGain, localParams.getFitDisplayGain() != activeParams.getFitDisplayGain());
		}

		/**
		 * Label, Alt+A mnemonic and F9 accelerator live on the Action; the frame reads getHotkey
		 * to bind F9 on its root pane.
		 */
		private class ApplyAction extends AbstractAction
		{

			private static final String HOTKEY = "F9";

			public void actionPerformed(ActionEvent e)
			{
				applyParams();
			}

			public KeyStroke getHotkey()
			{
				return (KeyStroke) getValue(Action.ACCELERATOR_KEY);
			}

			private ApplyAction()
			{
				this.putValue(Action.NAME, "Apply Local Parameters (F9)");
				this.putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
				this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(HOTKEY));
			}
		}

		private class ControlHandler implements ActionListener, ChangeListener, ItemListener
		{

			/**
			 * Only the two load buttons send action events here, so the source is cast to JButton.
			 */
			public void actionPerformed(ActionEvent e)
			{
				JButton src = (JButton) e.getSource();
				if (src == btnLoadDefault) {
					loadDefaultParams();
				} else if (src == btnLoadActive) {
					loadActiveParams();
				}
			}

			/**
			 * Item events arrive for both select and deselect, so the current checkbox state is
			 * read rather than the event's.
			 */
			public void itemStateChanged(ItemEvent e)
			{
				localParams.setBrightObjects(chkBrightObj.isSelected());
				updateActiveFont(
					lblBrightObj,
					(localParams.getBrightObjects() != activeParams.getBrightObjects())
				);
			}

			/**
			 * Values are read as a Number because the models hold Double or Integer values.
			 * Float params take floatValue and int params take intValue.
			 */
			public void stateChanged(ChangeEvent e)
			{
				JSpinner src = (JSpinner) e.getSource();
				Number num = (Number) src.getValue();
				// Each branch stores one field, using floatValue for gains and ratio and intValue
				// for counts, then refreshes only that row's bold marker.
				if (src == spnThreshold) {
					localParams.setThresholdGain(num.floatValue());
					updateActiveFont(
						lblThreshold,
						(localParams.getThresholdGain() != activeParams.getThresholdGain())
					);
				} else if (src == spnRed) {
					localParams.setRedGain(num.floatValue());
					updateActiveFont(
						lblRed,
						(localParams.getRedGain() != activeParams.getRedGain())
					);
				} else if (src == spnGreen) {
					localParams.setGreenGain(num.floatValue());
					updateActiveFont(
						lblGreen,
						(localParams.getGreenGain() != activeParams.getGreenGain())
					);
				} else if (src == spnBlue) {
					localParams.setBlueGain(num.floatValue());
					updateActiveFont(
						lblBlue,
						(localParams.getBlueGain() != activeParams.getBlueGain())
					);
				} else if (src == spnBgPolyOrder) {
					localParams.setBgPolyOrder(num.intValue());
					updateActiveFont(
						lblBgPolyOrder,
						(localParams.getBgPolyOrder() != activeParams.getBgPolyOrder())
					);
				} else if (src == spnMinBlobPixels) {
					localParams.setMinBlobPixels(num.intValue());
					updateActiveFont(
						lblMinBlobPixels,
						(localParams.getMinBlobPixels() != activeParams.getMinBlobPixels())
					);
				} else if (src == spnMaxBlobPixels) {
					localParams.setMaxBlobPixels(num.intValue());
					updateActiveFont(
						lblMaxBlobPixels,
						(localParams.getMaxBlobPixels() != activeParams.getMaxBlobPixels())
					);
				} else if (src == spnMinBlobRatio) {
					localParams.setMinBlobRatio(num.floatValue());
					updateActiveFont(
						lblMinBlobRatio,
						(localParams.getMinBlobRatio() != activeParams.getMinBlobRatio())
					);
				} else if (src == spnMaxFits) {
					localParams.setMaxFits(num.intValue());
					updateActiveFont(
						lblMaxFits,
						(localParams.getMaxFits() != activeParams.getMaxFits())
					);
				} else if (src == spnFitDisplayGain) {
					localParams.setFitDisplayGain(num.intValue());
					updateActiveFont(
						lblFitDisplayGain,
						(localParams.getFitDisplayGain() != activeParams.getFitDisplayGain())
					);
				}
			}
		}
	}

	/**
	 * Holds a read-only, unfocusable pair of text fields for one fit's name and error; the owner
	 * places the two fields in its own grid. With no border the fields get a 3-pixel left margin;
	 * otherwise the given border is wrapped around a 3-pixel left padding.
	 */
	class FitEntry
	{

		JTextField txtError;
		JTextField txtName = new JTextField();

		FitEntry()
		{
			this(null);
		}

		FitEntry(Border bdr)
		{
			txtName.setColumns(15);
			txtName.setEditable(false);
			txtName.setFocusable(false);
			txtError = new JTextField();
			txtError.setColumns(10);
			txtError.setEditable(false);
			txtError.setFocusable(false);

			Insets ins = new Insets(0, 3, 0, 0);
			if (bdr == null) {
				txtName.setMargin(ins);
				txtError.setMargin(ins);
			} else {
				Border mgnBdr = BorderFactory.createEmptyBorder(ins.top, ins.left, ins.bottom, ins.right);
				Border cmpBdr = BorderFactory.createCompoundBorder(bdr, mgnBdr);
				txtName.setBorder(cmpBdr);
				txtError.setBorder(cmpBdr);
			}
		}

		/**
		 * NaN leaves the error field blank; other values use eight fixed decimals, e.g. 0.0001234
		 * shows "0.00012340".
		 */
		void setFitData(String name, float error)
		{
			txtName.setText(name);
			txtError.setText(Float.isNaN(error) ? "" : ERROR_FORMAT.format(error));
		}
	}

	/**
	 * Scrollable column of ScoreCards, one per cognit, and always at least one card. selectedNdx
	 * is -1 when nothing is selected, and every change of selection fires a "selected" property
	 * change with the old and new cards.
	 */
	class ScoreBoard extends JPanel
	{


		private JPanel pnlCards = new JPanel();
		private ArrayList scoreCards = new ArrayList();
		private JScrollPane scrollPane = new JScrollPane();
		private int selectedNdx = -1;

		/**
		 * initDefaults calls setCognits(null), which creates the single placeholder card, and then
		 * selects it.
		 */
		private ScoreBoard()
		{

			try {
				initConfig();
				initLayout();
				initHooks();
				initDefaults();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * New cards go on rows after the existing ones, e.g. with 2 cards and n = 3 they take rows
		 * 2, 3 and 4. The scroll pane is revalidated so the viewport picks up the new preferred
		 * size.
		 */
		private void addScoreCards(int n)
		{

			int yloc = scoreCards.size();
			while (n-- > 0) {
				ScoreCard sc = createScoreCard();
				scoreCards.add(sc);
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = yloc++;
				gbc.insets.top = 2;
				gbc.insets.bottom = 2;
				pnlCards.add(sc, gbc);
			}
			scrollPane.revalidate();
			scrollPane.repaint();
		}

		/**
		 * Up and Page Up share one previous-card action, and Down and Page Down share one
		 * next-card action; both wrap around the ends.
		 */
		private void assignNavActions(ActionMap actMap)
		{
			KeyPrevAction keyPrevAction = new KeyPrevAction();
			KeyNextAction keyNextAction = new KeyNextAction();
			actMap.put("up_arrow", keyPrevAction);
			actMap.put("down_arrow", keyNextAction);
			actMap.put("page_up", keyPrevAction);
			actMap.put("page_down", keyNextAction);
			actMap.put("home", new KeyHomeAction());
			actMap.put("end", new KeyEndAction());
			actMap.put("escape", new KeyEscAction());
		}

		private void assignNavKey(InputMap inMap, int vk, String actionString)
		{
			inMap.put(KeyStroke.getKeyStroke(vk, 0), actionString);
		}

		/**
		 * The keys are bound in both the focused and the ancestor-of-focused maps, so they work
		 * whether the scroll pane or any child holds focus.
		 */
		private void assignNavKeys(InputMap inMap)
		{
			assignNavKey(inMap, KeyEvent.VK_UP, "up_arrow");
			assignNavKey(inMap, KeyEvent.VK_DOWN, "down_arrow");
			assignNavKey(inMap, KeyEvent.VK_PAGE_UP, "page_up");
			assignNavKey(inMap, KeyEvent.VK_PAGE_DOWN, "page_down");
			assignNavKey(inMap, KeyEvent.VK_HOME, "home");
			assignNavKey(inMap, KeyEvent.VK_END, "end");
			assignNavKey(inMap, KeyEvent.VK_ESCAPE, "escape");
		}

		private ScoreCard createScoreCard()
		{
			return new ScoreCard();
		}

		int getCardCount()
		{
			return scoreCards.size();
		}

		/**
		 * Matches by identity and returns -1 for null or an unknown card.
		 */
		private int getIndexOfCard(ScoreCard card)
		{
			if (card != null) {
				int size = scoreCards.size();
				for (int ii = 0; ii < size; ii++) {
					if (card == scoreCards.get(ii)) {
						return ii;
					}
				}
			}
			return -1;
		}

		ScoreCard getSelectedCard()
		{
			if (selectedNdx == -1) {
				return null;
			}
			return (ScoreCard) scoreCards.get(selectedNdx);
		}

		int getSelectedIndex()
		{
			return selectedNdx;
		}

		private void initConfig()
		{
		}

		/**
		 * Reserves height for about three cards: e.g. a card panel 40 high gives (40 + 8) * 3 =
		 * 144. The width comes from the single placeholder card.
		 */
		private void initDefaults()
		{
			setCognits(null);
			setSelectedIndex(0);
			Dimension d = pnlCards.getPreferredSize();
			d.height = (d.height + 8) * 3; //room for about three cards
			scrollPane.setPreferredSize(d);
		}

		private void initHooks()
		{
			// The scroll pane must be focusable for requestFocus and the WHEN_FOCUSED bindings to
			// take effect.
			scrollPane.setFocusable(true);
			///////////
			// ASSIGN KEY ACTIONS TO KEY STROKES
			//////////
			assignNavKeys(scrollPane.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT));
			assignNavKeys(scrollPane.getInputMap(WHEN_FOCUSED));
			assignNavActions(scrollPane.getActionMap());
		}

		private void initLayout()
		{
			//card panel
			pnlCards.setLayout(new GridBagLayout());

			//scrollpane
			scrollPane.setBorder(UiUtils.createThinBevelBorder());
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.getViewport().setView(pnlCards);

			//this
			setLayout(new BorderLayout());
			add(scrollPane, BorderLayout.CENTER);


		}

		/**
		 * Removes n cards from the tail, so n must not exceed the card count. Retired cards drop
		 * their cognit. selectedNdx may point past the end afterwards, which setSelectedIndex's
		 * old-index check and setCognits' clamping both handle.
		 */
		private void removeScoreCards(int n)
		{
			int tailNdx = scoreCards.size() - 1;
			while (n-- > 0) {
				ScoreCard sc = (ScoreCard) scoreCards.remove(tailNdx--);
				pnlCards.remove(sc);
				retireScoreCard(sc);
			}
			scrollPane.revalidate();
			scrollPane.repaint();
		}

		/**
		 * Focus goes to the scroll pane because it owns the navigation key bindings.
		 */
		public void requestFocus()
		{
			scrollPane.requestFocus();
		}

		private void retireScoreCard(ScoreCard sc)
		{
			sc.setCognit(null);
		}

		/**
		 * Selects the first card whose cognit bounds contain the point, with all edges inclusive,
		 * so bounds 10 to 20 match x = 20. Where cognits overlap, the lowest index wins; a point
		 * outside all of them clears the selection.
		 */
		void selectCardWithCognitLocation(int x, int y)
		{
			int size = scoreCards.size();
			for (int ii = 0; ii < size; ii++) {
				ScoreCard sc = (ScoreCard) scoreCards.get(ii);
				if (sc != null) {
					Cognit cog = sc.getCognit();
					if (cog != null) {
						if ((cog.getMinX() <= x)
						   && (cog.getMaxX() >= x)
						   && (cog.getMinY() <= y)
						   && (cog.getMaxY() >= y)) {
							setSelectedIndex(ii);
							return;
						}
					}
				}
			}
			setSelected(null);
		}

		void selectFirstCard()
		{
			if (getCardCount() > 0) {
				setSelectedIndex(0);
			}
		}

		void selectLastCard()
		{
			int count = getCardCount();
			if (count > 0) {
				setSelectedIndex(count - 1);
			}
		}

		/**
		 * Resizes the card list to the cognit count, with a minimum of one; null or empty input
		 * leaves one card with no cognit, which shows "n/a". A previous selection is kept but
		 * clamped, e.g. index 4 with 3 cognits becomes 2; no selection stays none. When the index
		 * is unchanged no event fires, even though the card's content changed.
		 */
		void setCognits(Cognit[] cognits)
		{
			int prevSelNdx = getSelectedIndex();
			int newSize = (cognits != null && cognits.length != 0) ? cognits.length : 1;
			int sizeDiff = newSize - scoreCards.size();
			if (sizeDiff > 0) {
				addScoreCards(sizeDiff);
			} else if (sizeDiff < 0) {
				removeScoreCards(-sizeDiff);
			}
			if (cognits != null && cognits.length != 0) {
				for (int ii = 0; ii < newSize; ii++) {
					ScoreCard sc = (ScoreCard) scoreCards.get(ii);
					sc.setCognit(cognits[ii]);
				}
			} else {
				ScoreCard sc = (ScoreCard) scoreCards.get(0);
				sc.setCognit(null);
			}
			if (prevSelNdx != -1) {
				prevSelNdx = Math.min(prevSelNdx, scoreCards.size() - 1);
				setSelectedIndex(prevSelNdx);
			}
		}

		void setSelected(ScoreCard newCard)
		{
			setSelectedIndex(getIndexOfCard(newCard));
		}

		/**
		 * Accepts -1 through size - 1 and throws otherwise. The old index is checked against the
		 * current size because removed cards can leave it stale. The card's bounds are grown by 2
		 * above and below so its border shows, then trimmed to the viewport height: e.g. y 50 and
		 * height 60 become y 48 and height 64, and with a viewport of 50 the height drops to 50 so
		 * the top of the card stays visible.
		 */
		void setSelectedIndex(int ndx)
		{
			if (ndx < -1 || ndx >= scoreCards.size()) {
				throw new IndexOutOfBoundsException();
			}
			int oldNdx = selectedNdx;
			if (oldNdx != ndx) {
				ScoreCard oldCard = null;
				ScoreCard newCard = null;
				if (oldNdx >= 0 && oldNdx < scoreCards.size()) {
					oldCard = (ScoreCard) scoreCards.get(oldNdx);
					oldCard.setSelected(false);
				}
				if (ndx != -1) {
					newCard = (ScoreCard) scoreCards.get(ndx);
					newCard.setSelected(true);

					Rectangle r = newCard.getBounds();
					/*
					*  Expand the rect slightly so the border around the
					*  selected scorecard stays visible
					*/
					r.y -= 2;
					r.height += 4;
					int over = r.height - scrollPane.getViewport().getHeight();
					if (over > 0) {
						r.height -= over;
					}
					pnlCards.scrollRectToVisible(r);
				}
				selectedNdx = ndx;
				firePropertyChange("selected", oldCard, newCard);
			}
		}

		/**
		 * With no cards the index is -1 and the call falls back to selectFirstCard, which then
		 * does nothing.
		 */
		private class KeyEndAction extends AbstractAction
		{

			public void actionPerformed(ActionEvent e)
			{
				int ndx = getCardCount() - 1;

				if (ndx == -1) {
					selectFirstCard();
				} else {
					setSelectedIndex(ndx);
				}
			}
		}

		private class KeyHomeAction extends AbstractAction
		{

			public void actionPerformed(ActionEvent e)
			{
				selectFirstCard();
			}
		}

		/**
		 * Clears the selection, which removes the image outline through the property event.
		 */
		private class KeyEscAction extends AbstractAction
		{

			public void actionPerformed(ActionEvent e)
			{
				setSelected(null);
			}
		}

		/**
		 * Moves to the next card, wrapping from the last to the first; with nothing selected it
		 * picks the first.
		 */
		private class KeyNextAction extends AbstractAction
		{

			public void actionPerformed(ActionEvent e)
			{
				int ndx = getSelectedIndex();
				if (ndx == -1) {
					selectFirstCard();
				} else {
					ndx++;
					if (ndx >= getCardCount()) {
						ndx = 0;
					}
					setSelectedIndex(ndx);
				}
			}
		}

		/**
		 * Moves to the previous card, wrapping from the first to the last; with nothing selected
		 * it picks the first.
		 */
		private class KeyPrevAction extends AbstractAction
		{

			public void actionPerformed(ActionEvent e)
			{
				int ndx = getSelectedIndex();
				if (ndx == -1) {
					selectFirstCard();
				} else {
					if (--ndx < 0) {
						ndx = getCardCount() - 1;
					}
					setSelectedIndex(ndx);
				}
			}
		}
	}

	/**
	 * Shows one cognit's fits as name and error rows, keeping at least one row that reads "n/a"
	 * when there are no fits. Its selected flag only switches the border and fires a property
	 * change; ScoreBoard owns which card is selected.
	 */
	class ScoreCard extends JPanel
	{

		private Cognit cognit;
		private ArrayList fitEntries;
		private JPanel pnlFits = new JPanel();
		private boolean selected;

		ScoreCard()
		{
			fitEntries = new ArrayList();
			selected = false;
			cognit = null;

			try {
				initConfig();
				initLayout();
				initHooks();
				initDefaults();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Rows continue after the existing entries, name in column 0 and error in column 1.
		 */
		private void addFitEntries(int n)
		{

			int yloc = fitEntries.size();
			while (n-- > 0) {
				FitEntry fe = createFitEntry();
				fitEntries.add(fe);
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = yloc++;
				pnlFits.add(fe.txtName, gbc);
				gbc.gridx = 1;
				pnlFits.add(fe.txtError, gbc);
			}
			pnlFits.revalidate();
			pnlFits.repaint();
		}

		/**
		 * An empty border makes FitEntry take its bordered branch, so the fields lose their
		 * default border but keep the 3-pixel left padding.
		 */
		private FitEntry createFitEntry()
		{
			return new FitEntry(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		}

		Cognit getCognit()
		{
			return cognit;
		}

		private void initConfig()
		{
		}

		private void initDefaults()
		{
			setCognitFits(null);
		}

		private void initHooks()
		{
		}

		private void initLayout()
		{
			pnlFits.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			pnlFits.setLayout(new GridBagLayout());
			setBorder(UNSELECTED_BORDER);
			setLayout(new BorderLayout());
			add(pnlFits, BorderLayout.CENTER);
		}

		boolean isSelected()
		{
			return selected;
		}

		/**
		 * Removes n entries from the tail, along with both of their fields; n must not exceed the
		 * entry count.
		 */
		private void removeFitEntries(int n)
		{
			int tailNdx = fitEntries.size() - 1;
			while (n-- > 0) {
				FitEntry fe = (FitEntry) fitEntries.remove(tailNdx--);
				pnlFits.remove(fe.txtError);
				pnlFits.remove(fe.txtName);
				retireFitEntry(fe);
			}
			pnlFits.revalidate();
			pnlFits.repaint();
		}

		private void retireFitEntry(FitEntry fe)
		{
		}

		/**
		 * Fits are rebuilt before the cognit is stored, and a null cognit yields the placeholder
		 * row.
		 */
		void setCognit(Cognit newCognit)
		{
			Cognit.Fit[] fits = (newCognit == null ? null : newCognit.getFitList());
			setCognitFits(fits);
			cognit = newCognit;
		}

		/**
		 * The row count follows the fit count with a minimum of one, e.g. 3 fits on a card with 1
		 * row adds 2 rows and then fills all 3.
		 */
		private void setCognitFits(Cognit.Fit[] fits)
		{
			int newSize = ((fits == null || fits.length == 0) ? 1 : fits.length);
			int sizeDiff = newSize - fitEntries.size();
			if (sizeDiff > 0) {
				addFitEntries(sizeDiff);
			} else if (sizeDiff < 0) {
				removeFitEntries(-sizeDiff);
			}
			if ((fits == null) || (fits.length == 0)) {
				FitEntry fe = (FitEntry) fitEntries.get(0);
				fe.setFitData("n/a", Float.NaN);
			} else {
				for (int ii = 0; ii < newSize; ii++) {
					FitEntry fe = (FitEntry) fitEntries.get(ii);
					fe.setFitData(fits[ii].getName(), fits[ii].getError());
				}
			}
		}

		/**
		 * Swaps the border and fires only when the state actually changes.
		 */
		void setSelected(boolean select)
		{
			boolean oldSelect = selected;
			if (oldSelect != select) {
				setBorder(select ? SELECTED_BORDER : UNSELECTED_BORDER);
				selected = select;
				firePropertyChange("selected", oldSelect, select);
			}
		}
	}

	/**
	 * With the glass pane visible and listening, it receives every mouse event in the window, so
	 * each one must be re-sent to the real component beneath. mouseEventTarget tracks the
	 * component under the pointer for clicks, enter and exit, and dragSource holds the pressed
	 * component, which gets drags and the release that ends them.
	 */
	private class GlassHandler extends MouseInputAdapter implements MouseWheelListener
	{

		private Container contentPane;
		private Component dragSource = null;
		private Component glassPane;
		private boolean isDragging = false;
		private Component mouseEventTarget = null;

		private GlassHandler(Component glassPane, Container contentPane)
		{
			this.glassPane = glassPane;
			this.contentPane = contentPane;
		}

		/**
		 * Converts from glass-pane to content-pane coordinates and falls back to the content pane
		 * when no deeper component is found.
		 */
		private Component getComponentAt(Point p)
		{
			Point contentPoint = SwingUtilities.convertPoint(glassPane, p, contentPane);
			Component c = SwingUtilities.getDeepestComponentAt(
				contentPane, contentPoint.x, contentPoint.y
			);
			if (c == null) {
				c = contentPane;
			}
			return c;
		}

		/**
		 * The target under the pointer is found for every event, but it only replaces the stored
		 * target on press, move and enter.
		 */
		private void handleMouseEvent(MouseEvent e)
		{
			Component target = getComponentAt(e.getPoint());
			int id = e.getID();

			switch (id) {

				// A click goes to the component that got the press, not to whatever is under the
				// pointer now.
				case MouseEvent.MOUSE_CLICKED:
					// only dispatch to stored component!
					retargetMouseEvent(id, e, mouseEventTarget);
					break;

				case MouseEvent.MOUSE_PRESSED:
					// store new target
					if (target != mouseEventTarget) {
						mouseEventTarget = target;
					}
					// dispatch, and store in case this is a drag
					retargetMouseEvent(id, e, mouseEventTarget);
					dragSource = target;
					break;

				case MouseEvent.MOUSE_RELEASED:
					// mouse button has been released after drag
					if (isDragging) {
						// dispatch to dragSource, since the press went there too
						retargetMouseEvent(id, e, dragSource);
						// reset flag
						isDragging = false;
					} else {
						// didn't just finish drag
						// only dispatch to stored component
						retargetMouseEvent(id, e, mouseEventTarget);
					}
					break;

				case MouseEvent.MOUSE_MOVED:
					// make sure target objects get Enter and Exit
					// events when the pointer moves from one to another
					if (target != mouseEventTarget) {
						// send exit to last object, and enter to new one
						retargetMouseEvent(MouseEvent.MOUSE_EXITED, e, mouseEventTarget);
						mouseEventTarget = target;
						retargetMouseEvent(MouseEvent.MOUSE_ENTERED, e, mouseEventTarget);
					}
					// the moved event itself still gets dispatched
					retargetMouseEvent(id, e, mouseEventTarget);
					break;

				case MouseEvent.MOUSE_ENTERED:
					// drag-enter, don't dispatch
					if (isDragging) {
						break;     // nop
					}
					// store new target
					if (target != mouseEventTarget) {
						mouseEventTarget = target;
					}
					// dispatch
					retargetMouseEvent(id, e, mouseEventTarget);
					break;

				case MouseEvent.MOUSE_EXITED:
					// drag-exit, don't dispatch
					if (isDragging) {
						break;     // nop
					}
					retargetMouseEvent(id, e, mouseEventTarget);
					break;

				// Drags stay with the pressed component even after the pointer leaves it, and they
				// set isDragging so the release goes there too.
				case MouseEvent.MOUSE_DRAGGED:
					// flip the isDragging flag
					if (isDragging == false) {
						isDragging = true;
					}
					// dispatch to dragSource!
					retargetMouseEvent(id, e, dragSource);
					break;

				// Wheel events land here and go to the component last under the pointer.
				default:
					// catch-all, e.g. for MouseWheelEvent
					retargetMouseEvent(id, e, mouseEventTarget);

			} //switch
		}     //handleMouseEvent(e)


		public void mouseClicked(MouseEvent e)
		{
			handleMouseEvent(e);
		}

		public void mouseDragged(MouseEvent e)
		{
			handleMouseEvent(e);
		}

		public void mouseEntered(MouseEvent e)
		{
			handleMouseEvent(e);
		}

		public void mouseExited(MouseEvent e)
		{
			handleMouseEvent(e);
		}

		public void mouseMoved(MouseEvent e)
		{
			handleMouseEvent(e);
		}

		public void mousePressed(MouseEvent e)
		{
			handleMouseEvent(e);
		}

		public void mouseReleased(MouseEvent e)
		{
			handleMouseEvent(e);
		}

		public void mouseWheelMoved(MouseWheelEvent e)
		{
			handleMouseEvent(e);
		}

		/*
		*  Reforge the Mouse Event and dispatch it to the specified component.
		*/
		private void retargetMouseEvent(int id, MouseEvent e, Component target)
		{

			// we have no target to redispatch to (yet?)
			if (target == null) {
				return;
			}

			// change the event's coordinates to be relative to the new target
			Point p = SwingUtilities.convertPoint(
				glassPane, e.getPoint(), target
			);

			// Presses also drive selection. The walk up the parents keeps the innermost ScoreCard
			// and stops at a ScoreBoard, the image panel or the content pane. Pressing an
			// already-selected card deselects it, a press in the board focuses it for key
			// navigation, and a press on the image converts to image pixels, e.g. x 51 with a left
			// inset of 1 gives 50, before searching the cognit bounds.
			if (id == MouseEvent.MOUSE_PRESSED) {
				ScoreCard sc = (target instanceof ScoreCard ? (ScoreCard) target : null);
				ScoreBoard sb = (target instanceof ScoreBoard ? (ScoreBoard) target : null);
				CognitImagePanel cip = (target instanceof CognitImagePanel ? (CognitImagePanel) target : null);
				for (Container parent = target.getParent(); parent != null; parent = parent.getParent()) {
					if (parent instanceof ScoreCard) {
						if (sc == null) {
							sc = (ScoreCard) parent;
						}
					} else if (parent instanceof ScoreBoard) {
						sb = (ScoreBoard) parent;
						break;
					} else if (parent instanceof CognitImagePanel) {
						cip = (CognitImagePanel) parent;
						break;
					} else if (parent == contentPane) {
						break;
					}
				}
				if (sc != null) {
					if (!sc.isSelected()) {
						pnlScores.setSelected(sc);
					} else {
						pnlScores.setSelected(null);
					}
				}
				if (sb != null) {
					sb.requestFocus();
				}
				if (cip != null) {
					Insets insets = pnlImage.getInsets();
					int imgX = (p.x - insets.left);
					int imgY = (p.y - insets.top);
					if ((imgX >= 0)
					   && (imgX < pnlImage.getImageWidth())
					   && (imgY >= 0)
					   && (imgY < pnlImage.getImageHeight())) {
						pnlScores.selectCardWithCognitLocation(imgX, imgY);
					}
				}
			}

			// Create a new MouseEvent
			MouseEvent newEvent;
			// The event is rebuilt with the target as its source and the converted point; wheel
			// events keep their scroll type, amount and rotation. Only targets that are showing
			// receive it.
			if (e instanceof MouseWheelEvent) {
				MouseWheelEvent we = (MouseWheelEvent) e;
				newEvent = new MouseWheelEvent(
					target, id, we.getWhen(),
					we.getModifiers() | e.getModifiersEx(),
					p.x, p.y, we.getClickCount(),
					we.isPopupTrigger(),
					we.getScrollType(), we.getScrollAmount(),
					we.getWheelRotation()
				);
			} else {
				newEvent = new MouseEvent(
					target, id, e.getWhen(),
					e.getModifiers() | e.getModifiersEx(),
					p.x, p.y, e.getClickCount(), e.isPopupTrigger()
				);
			}

			// hidden targets get no event
			if (target.isShowing()) {
				// Dispatch the new event to the target component
				target.dispatchEvent(newEvent);
			}
		}     //retargetMouseEvent(Component)
	}

	/**
	 * The new value is the newly selected card, or null when the selection is cleared, which
	 * removes the image outline.
	 */
	private class CognitSelectionHandler implements PropertyChangeListener
	{

		public void propertyChange(PropertyChangeEvent e)
		{
			ScoreCard sc = (ScoreCard) e.getNewValue();
			Cognit cog = (sc == null ? null : sc.getCognit());
			pnlImage.setActiveCognit(cog);
		}
	}

	/**
	 * Fixed eight-decimal format used by FitEntry for fit errors.
	 */
	static final DecimalFormat ERROR_FORMAT = new DecimalFormat("0.00000000");
	private JButton btnParamsVisible;
	/**
	 * Null camera name and location show as "Unknown Cam" and "Unknown Nexus" in updateStatus.
	 */
	protected String camName;
	protected String camRepLoc;
	private RbxLabel lblCamName;
	private RbxLabel lblConnected;
	private JLabel lblGlue;
	private RbxLabel lblNexus;
	private JLabel lblUpdateInterval;

	/**
	 * Created in initConfig because the panel needs this frame, and initLayout and initHooks
	 * depend on it existing.
	 */
	private CognitionParamsPanel pnlCogParams = null;

	private CognitImagePanel pnlImage = new CognitImagePanel(352, 288, BufferedImage.TYPE_INT_RGB);

	private ScoreBoard pnlScores = new ScoreBoard();
	/**
	 * Only stored and read back here; this frame never applies it to its own visibility.
	 */
	private boolean prefVisible;
	private JSpinner spnUpdateInterval;

	public AbstractCognitFrame()
	{
		lblUpdateInterval = new JLabel();
		spnUpdateInterval = new JSpinner();
		btnParamsVisible = new JButton();
		lblCamName = new RbxLabel();
		lblNexus = new RbxLabel();
		lblConnected = new RbxLabel();
		lblGlue = new JLabel();
		prefVisible = false;
		camName = null;
		camRepLoc = null;
		init();
	}

	/**
	 * Supplies the camera's current parameters for the "Active Values" button.
	 */
	protected abstract CognitionParams getCamCognitionParams();

	public String getCamName()
	{
		return camName;
	}

	public String getCamRepLocation()
	{
		return camRepLoc;
	}

	/**
	 * Returns a new copy each call, so changes to it do not reach the panel.
	 */
	public CognitionParams getLocalCognitionParams()
	{
		return pnlCogParams.getLocalParams(null);
	}

	public boolean getPreferredVisible()
	{
		return prefVisible;
	}

	/**
	 * The value counts 200 ms units according to the caption, e.g. 5 means one second.
	 */
	public int getUpdateInterval()
	{
		return ((Number) spnUpdateInterval.getValue()).intValue();
	}

	private void init()
	{
		try {
			initConfig();
			initLayout();
			initHooks();
			initDefaults();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The interval spinner runs from 1 upward with a default of 5; one column keeps the editor
	 * narrow in the caption line.
	 */
	private void initConfig()
	{
		pnlCogParams = new CognitionParamsPanel(this);
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setIconImage(RbxImages.icnAltavioIconInv16.getImage());
		lblUpdateInterval.setText("Requested Interval (200ms units)");
		spnUpdateInterval.setModel(new SpinnerNumberModel(5, 1, Integer.MAX_VALUE, 1));
		JSpinner.NumberEditor ed = new JSpinner.NumberEditor(spnUpdateInterval, "##");
		ed.getTextField().setColumns(1);
		spnUpdateInterval.setEditor(ed);
		btnParamsVisible.setText("Cognition Params");
		btnParamsVisible.setHorizontalTextPosition(SwingConstants.LEFT);
		btnParamsVisible.setIcon(RbxImages.icnPrevRecord);
	}

	/**
	 * Syncs the image outline with the initial selection, the placeholder card with no cognit, so
	 * no rectangle is drawn.
	 */
	private void initDefaults()
	{
		ScoreCard sc = pnlScores.getSelectedCard();
		Cognit cog = (sc == null ? null : sc.getCognit());
		pnlImage.setActiveCognit(cog);
	}

	/**
	 * The glass pane must be set visible to receive events at all. F9 is bound on the root pane so
	 * it works anywhere in the window, and applyParams itself ignores it while the params panel is
	 * hidden. Any interval change triggers validateSubscription.
	 */
	private void initHooks()
	{
		Component gp = getGlassPane();
		GlassHandler gh = new GlassHandler(gp, getContentPane());
		gp.addMouseListener(gh);
		gp.addMouseMotionListener(gh);
		gp.addMouseWheelListener(gh);
		gp.setVisible(true);
		pnlScores.addPropertyChangeListener("selected", new CognitSelectionHandler());
		spnUpdateInterval.addChangeListener(
			new ChangeListener()
			{
				public void stateChanged(ChangeEvent e)
				{
					validateSubscription();
				}
			});
		btnParamsVisible.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					setCognitionParamsVisible(
						!pnlCogParams.isVisible()
					);
				}
			});
		JRootPane rp = getRootPane();
		rp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(pnlCogParams.actApply.getHotkey(), "applyParams");
		rp.getActionMap().put("applyParams", pnlCogParams.actApply);
	}

	/**
	 * The main column sits at WEST at its preferred width, the params panel at CENTER takes any
	 * extra width, and the status bar runs along the bottom.
	 */
	private void initLayout()
	{
		///////
		// CONTENT PANE
		/////
		JPanel content = new JPanel();
		setContentPane(content);

		//////////
		// IMAGE PANEL
		/////////
		pnlImage.setBorder(UiUtils.createThinBevelBorder());

		/////////
		// CAPTION LINE
		///////////
		Box capBox = Box.createHorizontalBox();
		capBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		capBox.add(lblUpdateInterval);
		capBox.add(Box.createRigidArea(new Dimension(2, 0)));
		capBox.add(spnUpdateInterval);
		capBox.add(Box.createHorizontalGlue());
		capBox.add(btnParamsVisible);
		capBox.setBorder(BorderFactory.createCompoundBorder(
			UiUtils.createThinBevelBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 0)
		));

		/////////
		// MAIN PANEL
		/////////
		JPanel pnlMain = new JPanel();
		pnlMain.setLayout(new BorderLayout());
		pnlMain.add(pnlImage, BorderLayout.NORTH);
		pnlMain.add(pnlScores, BorderLayout.CENTER);
		pnlMain.add(capBox, BorderLayout.SOUTH);

		////////
		// COGNIT PARAMS
		//////////
		pnlCogParams.setBorder(BorderFactory.createCompoundBorder(
			UiUtils.createThinBevelBorder(), BorderFactory.createEmptyBorder(4, 5, 1, 4)
		));

		//////////
		// STATUS / INFO BAR
		//////////
		Border stdBorder = BorderFactory.createCompoundBorder(
			UiUtils.createThinBevelBorder(), BorderFactory.createEmptyBorder(0, 5, 0, 4)
		);
		lblGlue.setText(" ");
		lblCamName.setBorder(stdBorder);
		lblConnected.setBorder(stdBorder);
		lblNexus.setBorder(stdBorder);
		lblGlue.setBorder(stdBorder);
		lblCamName.setShrinkingPrevented(false);
		lblConnected.guessBiggestString("Disconnected");
		lblNexus.guessBiggestString("localhost");
		// An unbounded maximum size lets this blank label absorb the leftover width of the
		// horizontal status box.
		lblGlue.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
		Box statusBox = Box.createHorizontalBox();
		statusBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		statusBox.add(lblCamName);
		statusBox.add(lblConnected);
		statusBox.add(lblNexus);
		statusBox.add(lblGlue);

		//////////
		// CONTENT PANE
		/////////
		content.setLayout(new BorderLayout());
		content.add(pnlMain, BorderLayout.WEST);
		content.add(pnlCogParams, BorderLayout.CENTER);
		content.add(statusBox, BorderLayout.SOUTH);
	}

	public boolean isCognitionParamsVisible()
	{
		return pnlCogParams.isVisible();
	}

	/**
	 * Shows the camera's reported values beside the local ones and marks the rows that differ.
	 */
	public void setActiveCognitionParams(CognitionParams cp)
	{
		pnlCogParams.setActiveParams(cp);
	}

	protected abstract void setCamCognitionParams(CognitionParams cp);

	/**
	 * Showing the panel widens the window to at least its preferred width, and hiding it narrows
	 * the window to at most that width; the height stays the same. When the window grows it is
	 * clamped to the screen and shifted left or up to stay on it, e.g. on a 1280-wide screen, x
	 * 900 with width 600 moves to x 680.
	 */
	public void setCognitionParamsVisible(boolean visible)
	{
		if (visible == pnlCogParams.isVisible()) {
			return;
		}
		pnlCogParams.setVisible(visible);
		Dimension prefSize = getPreferredSize();
		Dimension oldSize = getSize();
		Dimension newSize = new Dimension();
		Icon buttonIcon;
		if (visible) {
			newSize.width = Math.max(oldSize.width, prefSize.width);
			buttonIcon = RbxImages.icnPrevRecord;
		} else {
			newSize.width = Math.min(oldSize.width, prefSize.width);
			buttonIcon = RbxImages.icnNextRecord;
		}
		btnParamsVisible.setIcon(buttonIcon);
		newSize.height = oldSize.height;
		if (newSize.equals(oldSize)) {
			return;
		}
		if (visible) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			if (newSize.height > screenSize.height) {
				newSize.height = screenSize.height;
			}
			if (newSize.width > screenSize.width) {
				newSize.width = screenSize.width;
			}
			Point oldLoc = getLocation();
			Point newLoc = new Point(oldLoc);
			if (oldLoc.x + newSize.width > screenSize.width) {
				newLoc.x = screenSize.width - newSize.width;
			}
			if (oldLoc.y + newSize.height > screenSize.height) {
				newLoc.y = screenSize.height - newSize.height;
			}
			if (!newLoc.equals(oldLoc)) {
				setLocation(newLoc);
			}
		}
		setSize(newSize);
	}

	/**
	 * The outline is refreshed here because a kept selection index fires no property change even
	 * when that card's cognit was replaced.
	 */
	public void setCognits(Cognit[] cognits)
	{
		pnlScores.setCognits(cognits);
		ScoreCard sc = pnlScores.getSelectedCard();
		Cognit cog = (sc == null ? null : sc.getCognit());
		pnlImage.setActiveCognit(cog);
	}

	public void setLocalCognitionParams(CognitionParams cp)
	{
		pnlCogParams.setLocalParams(cp);
	}

	public void setPreferredVisible(boolean visible)
	{
		prefVisible = visible;
	}

	public void setRgbImageData(byte[] imgBuf, int imgWidth, int imgHeight)
	{
		pnlImage.setRgbImageData(imgBuf, imgWidth, imgHeight);
	}

	public void setRgbImageData(int[] imgBuf, int imgWidth, int imgHeight)
	{
		pnlImage.setRgbImageData(imgBuf, imgWidth, imgHeight);
	}

	/**
	 * Rejects values below the spinner minimum of 1. validateSubscription is also called directly
	 * so it runs even when the value is unchanged and the spinner fires no event.
	 */
	public void setUpdateInterval(int interval)
	{
		if (interval < 1) {
			throw new IllegalArgumentException("Interval must be positive: " + interval);
		}
		spnUpdateInterval.setValue(new Integer(interval));
		validateSubscription();
	}

	protected abstract void validateSubscription();

	/**
	 * Labels are set only when their text changes, to avoid needless relayout, while the title is
	 * always set. A null foreground lets the connected label inherit its default color, and red
	 * marks a disconnected camera. The connection state also enables or disables the apply and
	 * load-active controls.
	 */
	protected void updateStatus(boolean camConnected)
	{
		String s;
		if (camName == null) {
			s = "Unknown Cam";
		} else {
			s = camName;
		}
		if (!s.equals(lblCamName.getText())) {
			lblCamName.setText(s);
		}
		setTitle(s + " : Cognits");
		if (camRepLoc == null) {
			s = "Unknown Nexus";
		} else {
			s = camRepLoc;
		}
		if (!s.equals(lblNexus.getText())) {
			lblNexus.setText(s);
		}
		Color connectedColor;
		if (camConnected) {
			connectedColor = null;
			s = "Connected";
		} else {
			connectedColor = UiUtils.RED_ALERT;
			s = "Disconnected";
		}
		if (!s.equals(lblConnected.getText())) {
			lblConnected.setText(s);
		}
		if (connectedColor != lblConnected.getForeground()) {
			lblConnected.setForeground(connectedColor);
		}
		pnlCogParams.updateControls(camConnected);
	}
}
