package com.altavio.nexway.gui;

import com.altavio.internal.ui.RbxLabel;
import com.altavio.internal.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.plaf.TextUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/**
 * <p>Title: BasicTextPanel</p>
 * <p>Description: A simple panel providing a large JTextArea and some support
 * components</p>
 * <p>Various information and editing utility components are contained in an
 * editor-status bar which runs along the bottom of the panel.  On the left are
 * two labels side-by-side.  The first label is a short "short-term" status
 * label.  Its text is changed in response to user-interaction, and tells of
 * the result of that interaction (eg "SUCCESS" or "FAILURE"). The second label
 * is an error label, which has no text unless an error has just occured which
 * deserves the user's immediate attention.</p>
 * <p>The next two labels tell the current position of the insertion point
 * within the editor (ie where text insertion takes place). The labels show the
 * line and column number respectively.</p>
 * <p>The rightmost status label is a panel-type label.  This value is settable,
 * but only through calls to <code>setPanelType()</code>.  This value can be
 * given a subclass-specific name or meaning.</p>
 */
public class BasicTextPanel extends JPanel
{
	/**
	 * Implementation of Caret for use with the BasicTextPanel.
	 * <br>The behaviour of the RbxCaret is as follows: <ol>
	 *   <li>Adjusts the horizontal visibility of selected text within
	 *   the currently visible viewing area of the text component.</li>
	 *   <li>Selection cannot be made invisible.  setSelectionVisible(false)
	 *   has no effect and isSelectionVisible() will always return
	 *   <code>true</code>.</li>
	 *  </ol>
	 */
	protected static class RbxCaret extends DefaultCaret
	{
		public RbxCaret()
		{
		}

		/**
		 * Overridden to adjust the horizontal position of the given Rectangle
		 * so that as much of the selected text as possible lies within the
		 * currently visible viewing area of the text component.
		 * <br>If the beginning of the selection lies to the left of the
		 * visible area, the beginning of the selection is brought into view.
		 */
		protected void adjustVisibility(Rectangle nloc)
	 	{
	 		JTextComponent component = getComponent();
	 		// A rectangle at x 0 is passed on unchanged, so a caret at the left edge never pulls
	 		// the view toward the end of the selection.
	 		if ((component != null) && (nloc != null) && (nloc.x != 0))
	 		{
				TextUI mapper = component.getUI();
				if (mapper != null)
				{
					// The bounds are ordered, so this works whether the selection was dragged
					// forward or backward.
					int selStart = Math.min(getDot(), getMark());
					int selEnd = Math.max(getDot(), getMark());
					// If a position cannot be mapped to the view, nloc keeps its incoming x and
					// the super call below still runs.
					try {
						Rectangle vr = component.getVisibleRect();
						Rectangle sr = mapper.modelToView(component, selStart);
						Rectangle er = mapper.modelToView(component, selEnd);

						if ((vr != null) && (sr != null) && (er != null))
						{
							// Example with a visible area at x 100, 200 wide: a selection starting
							// at 50 gives 50; a start of 150 and end of 400 (span 250) gives 350,
							// keeping the start at the left edge; a start of 150 and end of 250
							// gives 250, which brings the end into view.
							if (sr.x < vr.x)
								nloc.x = sr.x;
							else if ((er.x - sr.x) > vr.width)
								nloc.x = sr.x + vr.width;
							else
								nloc.x = er.x;
						}
					}
					catch (BadLocationException ble) {}
				}
	 		}
	 		// Always reached, whether or not nloc was adjusted.
	 		super.adjustVisibility(nloc);
	 	}

		public void deinstall(JTextComponent c)
		{
			super.deinstall(c);
		}

		public void install(JTextComponent c)
		{
			super.install(c);
			// The super method is called here because the override below ignores its argument
			// anyway. The selection is painted even when the component lacks focus.
			super.setSelectionVisible(true);

			// A blink rate of 0 is used when the look and feel gives no Integer rate; DefaultCaret
			// then does not blink.
			int blink = 0;
			Object obj = UIManager.get("TextArea.caretBlinkRate");
			if ((obj != null) && (obj instanceof Integer))
				blink = ((Integer) obj).intValue();
			setBlinkRate(blink);
		}

		/**
		 * No effect.  Always leaves selection visible and ensures
		 * isSelectionVisible() returns <code>true</code>.
		 */
		public void setSelectionVisible(boolean visible)
		{
			// The argument is ignored, so the selection can never be hidden through this caret.
			super.setSelectionVisible(true);
		}
	}

	/**
	 * Status label whose sizes are never less tall than one line of its font
	 * plus its insets, and which can optionally grow to any width.
	 */
	private static class StatusLabel extends RbxLabel
	{
		private boolean growToFill = false;

		StatusLabel()
		{
			// Both constraints start off; callers switch them on later as needed.
			setShrinkingPrevented(false);
			setGrowthPrevented(false);
		}

		private Dimension enforceMinHeight(Dimension d)
		{
			if (d == null)
				return null;

			// getGraphics is null until the label is displayable, and then the size is returned
			// with no minimum height applied.
			Graphics g = getGraphics();
			if (g instanceof Graphics2D)
			{
				FontMetrics fm = ((Graphics2D) g).getFontMetrics();
				if (fm != null)
				{
					Insets ins = getInsets();
					// Example: a font height of 16 with insets of 2 top and 2 bottom gives a
					// minimum of 20.
					int minH = fm.getHeight();
					if (ins != null)
						minH += ins.top + ins.bottom;

					// Only the height is raised; the width is never touched here.
					if (d.height < minH)
						d.height = minH;
				}
			}
			if (g != null)
				g.dispose();
			return d;
		}

		public Dimension getMaximumSize()
		{
			Dimension d = super.getMaximumSize();
			// An unbounded maximum width lets a BoxLayout give this label all the spare horizontal
			// room.
			if (growToFill && (d != null))
				d.width = Integer.MAX_VALUE;
			return enforceMinHeight(d);
		}

		public Dimension getMinimumSize()
		{
			Dimension d = super.getMinimumSize();
			return enforceMinHeight(d);
		}

		public Dimension getPreferredSize()
		{
			Dimension d = super.getPreferredSize();
			return enforceMinHeight(d);
		}

		/**
		 * Sets whether or not this label should be allowed to grow
		 * horizontally without limit.
		 */
		private void setGrowToFill(boolean grow)
		{
			// Growth prevention is cleared first, because the setGrowthPrevented override would
			// otherwise reset growToFill.
			if (grow)
				setGrowthPrevented(false);
			growToFill = grow;
		}

		/**
		 * If setting to <i>prevent growing vertically or horizontally</i>
		 * then changes <code>growToFill</code> mode to <code>false</code>
		 * automatically.
		 * @param  noGrow new mode; <code>true</code> = prevent growing both
		 *   vertically and horizontally
		 */
		public void setGrowthPrevented(boolean noGrow)
		{
			// Keeps the rule that growToFill is never true while growth is prevented.
			if (noGrow)
				growToFill = false;
			super.setGrowthPrevented(noGrow);
		}
	}

	/**
	 * Horizontal container for the entire footer line of components.
	 */
	protected final Box boxFooter;

	/**
	 * Short-term status label.
	 * <br>Leftmost in the footer.
	 */
	protected final StatusLabel lblStatus;

	/**
	 * Label showing the current error text, if any.
	 */
	protected final JLabel lblError;

	/**
	 * Caption for the current line number.
	 */
	protected final RbxLabel lblL;

	/**
	 * Label for the current line at the editing insertion point position.
	 */
	protected final RbxLabel lblLine;

	/**
	 * Caption for the current column number.
	 */
	protected final RbxLabel lblC;

	/**
	 * Label for the current column at the editing insertion point position.
	 */
	protected final RbxLabel lblColumn;

	/**
	 * Label for the panel type. This value is set with setPanelType() and
	 * retrieved with getPanelType().
	 */
	protected final RbxLabel lblPanelType;

	private ErrorTimer errTimer;

	/**
	 * The panel's main content.
	 */
	protected JTextArea textArea = null;

	/**
	 * Scroller for the main content.
	 */
	protected JScrollPane scrollPane = null;

	/**
	 * Set while the panel itself is changing the caret position.
	 */
	protected boolean systemCaretChange = false;

	///////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Default constructor.
	 */
	public BasicTextPanel()
	{
		boxFooter = new Box(BoxLayout.X_AXIS);
		lblStatus = new StatusLabel();
		lblError = new JLabel();
		lblL = new RbxLabel("L:");
		lblLine = new RbxLabel("1");
		lblC = new RbxLabel("C:");
		lblColumn = new RbxLabel("1");
		lblPanelType = new RbxLabel();
		errTimer = new ErrorTimer();

		// Failures during setup are printed and swallowed; the panel is still constructed,
		// possibly only partly laid out.
		try {jbInit();} catch(Exception e) {e.printStackTrace();}
	}

	///////////////////////////////////////////////////////////////////////////
	// PUBLIC INTERFACE
	///////////////////////////////////////////////////////////////////////////
	/**
	 * Clears any selected text, leaving the caret where it is.
	 */
	public void clearHighlight()
	{
		JTextArea ta = textArea;
		// The flag is set only around panel-driven caret moves, so listeners can tell them apart
		// from the user's moves.
		systemCaretChange = true;
		// Setting the caret to its own position moves the mark onto the dot, which drops any
		// selection.
		ta.setCaretPosition(ta.getCaretPosition());
		systemCaretChange = false;
	}

	/**
	 * Creates and returns a new JTextArea instance for use as the text edting
	 * area of the panel.
	 */
	protected JTextArea createTextArea()
	{
		return new JTextArea();
	}

	/**
	 * Return the current subclass-specific type name of this panel.
	 */
	public String getPanelType()
	{
		return lblPanelType.getText();
	}

	/**
	 * Gets the current text in the short-term status label.
	 */
	public String getStatusText()
	{
		return lblStatus.getText();
	}

	/**
	 * Returns the text area used as the main content area of this panel.
	 */
	public JTextArea getTextArea()
	{
		return textArea;
	}

	/**
	 * Tests if the panel is currently displaying a persistent warning or
	 * error.
	 * <br>This basically tests if the error label contains text.
	 * @return <code>true</code> if errror label contains text
	 *   <code>false</code> otherwise
	 */
	public boolean hasErrorText()
	{
		String s = lblError.getText();
		return (s != null) && (s.length() != 0);
	}

	/**
	 * Selects the text between startPos and endPos, leaving the caret at
	 * endPos. The selection is made without requiring the text area to have
	 * the keyboard focus.
	 * <br>Requests with a position outside the text are ignored.
	 */
	public void highlight(int startPos, int endPos)
	{
		JTextArea ta = textArea;
		int len = ta.getDocument().getLength();
		// The document length itself is a valid end position. startPos may exceed endPos, giving a
		// backward selection with the caret at endPos.
		if ((startPos < 0) || (startPos > len) || (endPos < 0) || (endPos > len))
			return;

		systemCaretChange = true;
		// setCaretPosition puts both mark and dot at startPos; moveCaretPosition then moves only
		// the dot, so the order matters.
		ta.setCaretPosition(startPos);
		ta.moveCaretPosition(endPos);
		// The selection is painted even when the text area does not have focus.
		ta.getCaret().setSelectionVisible(true);
		systemCaretChange = false;
	}

	/**
	 * Highlight the entire line of the textarea which contains the given
	 * document offset.
	 */
	public void highlightLineOfOffset(int offset)
	{
		JTextArea ta = textArea;

		try
		{
			// An offset outside the text throws and the request is silently ignored. The end
			// offset includes the line's newline, if it has one.
			int line = ta.getLineOfOffset(offset);
			int startPos = ta.getLineStartOffset(line);
			int endPos = ta.getLineEndOffset(line);
			highlight(startPos, endPos);
		}
		catch (BadLocationException ble)
		{
		}
	}

	/**
	 * Initializes component configuration: creating components etc.
	 */
	private void initConfig()
	{
		lblPanelType.setFont(lblPanelType.getFont().deriveFont(Font.ITALIC));
		// This runs from the constructor, so an override in a subclass executes before that
		// subclass's own fields are initialised.
		textArea = createTextArea();
		// The scroll pane must exist before initLayout reads its scroll bars.
		scrollPane = new JScrollPane(textArea);
	}

	/**
	 * Initializes component default values and settings.
	 */
	private void initDefaults()
	{
	}

	/**
	 * Initializes event hooks, etc.
	 */
	private void initHooks()
	{
		textArea.addCaretListener(new CaretHandler());

		// Support context-menu popup by relaying correct triggering events from
		// internal components
		PopupTriggerRelay ptf = new PopupTriggerRelay(this);
		textArea.addMouseListener(ptf);
		scrollPane.addMouseListener(ptf);
		lblStatus.addMouseListener(ptf);
	}

	/**
	 * Initializes the layout of the sub components.
	 */
	private void initLayout()
	{
		// Get some size info
		int sbW = scrollPane.getVerticalScrollBar().getMinimumSize().width;
		// Example: with 17-pixel scroll bars the preferred size is 92 by 42.
		int sbH = scrollPane.getHorizontalScrollBar().getMinimumSize().height;

		// Set sizes
		scrollPane.setPreferredSize(new Dimension(75 + sbW, 25 + sbH));

		// Keep the status label at a fixed size based on a typical status
		// string.
		lblStatus.setShrinkingPrevented(true);
		lblStatus.setGrowthPrevented(true);
		lblStatus.guessBiggestString("Untitled Script.rbx");

		// Error label's minimum size must be 0 since it is permitted to come
		// & go at a moment's notice.
		lblError.setMinimumSize(new Dimension(0, 0));

		// Set initial label sizes
		lblLine.setShrinkingPrevented(true);
		lblLine.guessBiggestString("00000");
		// Trailing alignment keeps the numbers right-aligned as their digit count changes.
		lblLine.setHorizontalAlignment(SwingConstants.TRAILING);

		lblColumn.setShrinkingPrevented(true);
		lblColumn.guessBiggestString("00000");
		lblColumn.setHorizontalAlignment(SwingConstants.TRAILING);

		lblPanelType.setShrinkingPrevented(true);

		// Set border and contents of the control boxes
		Border border = BorderFactory.createCompoundBorder(
			UiUtils.createThinBevelBorder(),
			BorderFactory.createEmptyBorder(0, 4, 0, 0));
		// The same border instance is shared by all five boxes.
		Box statBox = Box.createHorizontalBox();
			statBox.setBorder(border);
			statBox.add(lblStatus);
			statBox.add(Box.createRigidArea(new Dimension(4, 0)));
		Box errBox = Box.createHorizontalBox();
			errBox.setBorder(border);
			errBox.add(lblError);
			// Glue takes up the error box's spare width, pushing the trailing space to the right
			// edge.
			errBox.add(Box.createHorizontalGlue());
			errBox.add(new JLabel(" ")); // single space after error text
		Box lineBox = Box.createHorizontalBox();
			lineBox.setBorder(border);
			lineBox.add(lblL);
			lineBox.add(lblLine);
		Box colBox = Box.createHorizontalBox();
			colBox.setBorder(border);
			colBox.add(lblC);
			colBox.add(lblColumn);
		Box typeBox = Box.createHorizontalBox();
			typeBox.setBorder(border);
			typeBox.add(lblPanelType);
			typeBox.add(Box.createRigidArea(new Dimension(4, 0)));

		// Add each component to this container
		boxFooter.add(statBox);
		boxFooter.add(errBox);
		boxFooter.add(lineBox);
		boxFooter.add(colBox);
		boxFooter.add(typeBox);

		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		add(boxFooter, BorderLayout.SOUTH);
	}

	///////////////////////////////////////////////////////////////////////////
	// UTILITY METHODS
	///////////////////////////////////////////////////////////////////////////
	private void jbInit() throws Exception
	{
		// Order matters: initConfig creates the text area and scroll pane that initLayout and
		// initHooks use.
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}

	/**
	 * Sets the caret position of the editor without setting focus to the
	 * editor.
	 * <br>Positions below 0 are treated as 0, and positions beyond the end of
	 * the text are treated as the end of the text.
	 */
	public void setCaretPosition(int pos)
	{
		// Example: with a length of 10, a position of -3 becomes 0 and 15 becomes 10.
		int len = textArea.getDocument().getLength();
		if (pos < 0)
			pos = 0;
		if (pos > len)
			pos = len;
		systemCaretChange = true;
		textArea.setCaretPosition(pos);
		systemCaretChange = false;
	}

	/**
	 * Sets the text in the error indicator label.
	 * <br>The label's forground color is changed to indicate the error for
	 * a while.  Once set, the error text will remain until it is cleared by
	 * subsequent calls to setErrorText().
	 */
	public void setErrorText(String newText)
	{
		// One flash, 1500 ms in the alert colour, and no off period.
		setErrorText(newText, 1, 1500, 0);
	}

	/**
	 * Sets the text in the error indicator label and controls its blinking.
	 * <br>The label's forground color is changed to indicate the
	 * on-status. This provides a very simple controlable &quot;blinking&quot;
	 * effect.
	 * @param  newText  The text to put into the label
	 * @param  flashes  The number of times to turn off then on again; the text
	 *   is left visible at the end of the flashing cycle.
	 * @param  onDelay  The milliseconds that the text is to be visible during
	 *   each on-cycle
	 * @param  offDelay  The milliseconds that the text is to be invisible
	 *   during each off-cycle.
	 */
	public void setErrorText(String newText, int flashes,
		int onDelay, int offDelay)
	{
		// The earlier flashing is finished first so its saved colour is restored before beginError
		// saves the colour again.
		errTimer.finishError();
		lblError.setText(newText);
		lblError.setToolTipText(newText);
		// Null clears the label with no flashing, and hasErrorText then returns false. An empty
		// string still starts a flash.
		if (newText != null)
			errTimer.beginError(flashes, onDelay, offDelay);
	}

	/**
	 * Sets the tool tip text for the error label.
	 */
	public void setErrorToolTipText(String newText)
	{
		lblError.setToolTipText(newText);
	}

	/**
	 * Sets the subclass-specific type name of this panel.
	 */
	public void setPanelType(String newType)
	{
		lblPanelType.setText(newType);
	}

	/**
	 * Sets the text and tool tip in the short-term status label.
	 */
	public void setStatusText(String newText)
	{
		lblStatus.setText(newText);
		lblStatus.setToolTipText(newText);
	}

	/**
	 * Sets the tool tip text for the status label.
	 */
	public void setStatusToolTipText(String newText)
	{
		lblStatus.setToolTipText(newText);
	}

	/**
	 * Sets the entire text area contents, coercing the caret to
	 * the beginning (home position)
	 */
	protected void setText(String text)
	{
		systemCaretChange = true;
		textArea.setText(text);
		textArea.setCaretPosition(0);
		systemCaretChange = false;
	}

	/**
	 * Update the current insertion text cursor position display with exact
	 * information about the line and column containing the given position.
	 */
	private void updateCaretLocation(int caretPos)
	{
		JTextArea ta = textArea;
		try
		{
			int line = ta.getLineOfOffset(caretPos);
			int col = caretPos - ta.getLineStartOffset(line);
			lblLine.setText(String.valueOf(line + 1));
			lblColumn.setText(String.valueOf(col + 1));
		}
		catch (BadLocationException ex)
		{
		}
	}

	/**
	 * Update the current insertion text cursor position display with
	 * information about the line and column containing the current insertion
	 * position.
	 */
	protected void updateCaretLocation()
	{
		updateCaretLocation(textArea.getCaretPosition());
	}

	///////////////////////////////////////////////////////////////////////////
	// EVENT HANDLERS
	///////////////////////////////////////////////////////////////////////////
	private class CaretHandler implements CaretListener
	{
		public void caretUpdate(CaretEvent e)
		{
			updateCaretLocation(e.getDot());
		}
	}

	private class ErrorTimerHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// A visible label counts down one flash; a hidden one is shown again for onInterval.
			if (lblError.isVisible())
			{
				// Example with 2 flashes, 1500 on and 200 off: red for 1500 ms, hidden for 200 ms,
				// red for 1500 ms, then the colour is restored. So flashes counts the visible
				// periods, and a single flash never hides the text.
				if (--(errTimer.flashCount) == 0)
				{
					errTimer.finishError();
				}
				else
				{
					lblError.setVisible(false);
					// Repeats are off and restart waits for the initial delay, so both values must
					// be set.
					errTimer.setDelay(errTimer.offInterval);
					errTimer.setInitialDelay(errTimer.offInterval);
					errTimer.restart();
				}
			}
			else
			{
				lblError.setVisible(true);
				errTimer.setDelay(errTimer.onInterval);
				errTimer.setInitialDelay(errTimer.onInterval);
				errTimer.restart();
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// HELPER CLASSES
	///////////////////////////////////////////////////////////////////////////
	private class ErrorTimer extends Timer
	{
		/**
		 * Number of times the flashing cycle is yet to complete (timer is
		 * responsible for changing this value).
		 */
		private int flashCount = 0;

		/**
		 * The number of milliseconds the text is to be turned off in each
		 * off-cycle for the current error flashing
		 */
		private int offInterval;

		/**
		 * The number of milliseconds the text is to be turned on in each
		 * on-cycle for the current error flashing
		 */
		private int onInterval;

		/**
		 * Save the normal text forground color so it can be restored when
		 * the flash cycle is complete.
		 */
		private Color prevColor = null;

		/**
		 * Set to true while the error flashing is incomplete; set to false when
		 * error display is complete.
		 */
		private boolean working = false;

		private ErrorTimer()
		{
			// 600 is only a placeholder; beginError sets both delays before every start. With
			// repeats off, each tick schedules the next one explicitly.
			super(600, new ErrorTimerHandler());
			setRepeats(false);
		}

		/**
		 * Begins showing the error label according to a flashing scheme.
		 * <br>The label is made visible if it is not currently visible.
		 * @param  flashes  The number of times to turn off then on again; the
		 *   text is left visible at the end of the flashing cycle.
		 * @param  onDelay  The milliseconds that the text is to be visible
		 *   during each on-cycle
		 * @param  offDelay  The milliseconds that the text is to be invisible
		 *   during each off-cycle.
		 */
		public void beginError(int flashes, int onDelay, int offDelay)
		{
			if (working)
				finishError();

			// Establish red colour by default
			prevColor = lblError.getForeground();
			lblError.setForeground(UiUtils.RED_ALERT);

			// Ensure text is visible (we will typically make flash it if given
			// flash times greater than 0)
			if (!lblError.isVisible())
				lblError.setVisible(true);

			// With onDelay of 0 or less no timer starts, working stays false, and the label keeps
			// the alert colour.
			if (onDelay > 0)
			{
				onInterval = onDelay;
				offInterval = offDelay;
				setDelay(onDelay);
				setInitialDelay(onDelay);
				// A flash count of 0 or less is treated as 1.
				if (flashes > 0)
					flashCount = flashes;
				else
					flashCount = 1;
				working = true;
				super.start();
			}
		}

		/**
		 * Terminates any running flashing of the error state, reverts the
		 * forground color to normal and leaves the error label visible.
		 */
		public void finishError()
		{
			// The guard makes repeated calls harmless and prevents restoring a colour that was
			// never saved.
			if (working)
			{
				working = false;

				if (isRunning())
					super.stop();

				// Put color back to what it was before
				lblError.setForeground(prevColor);

				// Ensure text shows in case we left it in the off cycle
				if (!lblError.isVisible())
					lblError.setVisible(true);
			}
		}
	}
}
