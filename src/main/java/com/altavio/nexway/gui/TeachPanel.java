/*
 * Lets a user nudge a pod's servos from the keyboard and turns the resulting positions into script
 * lines. When the pod changes, refreshServosConfig sizes the per-servo arrays and layoutKeyMatrix
 * draws a grid of up to ten servo columns, binding four key rows to steps of +10, -10, +1 and -1.
 * Press actions store a step in dists and release actions zero it. While the timer runs, each 25
 * ms tick sends one "jump" teach command covering every held step and flags those servos as moved.
 * createScriptingCmd reads current positions into a "move" or "jump" line and clears those flags;
 * the timer runs only after setKeyActionsEnabled(true).
 */
package com.altavio.nexway.gui;

import com.altavio.RbxGhostException;
import com.altavio.image.RbxImages;
import com.altavio.internal.ui.UiUtils;
import com.altavio.nexway.Pod;
import com.altavio.nexway.ServoProperty;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

@SuppressWarnings("serial")
class TeachPanel extends PodComponent {
	
	// Jump timer interval in milliseconds.
	public static final int				JUMP_INTERVAL_MS			= 25;
	
	/**
	 * Step for each key row, indexed by KEYMAP row: digit row +10, Q row -10, A row +1, Z row -1,
	 * matching the coarse and fine labels.
	 */
	private final int[]					DISTANCES					= new int[] { 10, -10, 1, -1 };
	
	/**
	 * Current step per servo at index servo ID - 1; nonzero while one of its keys is held and read
	 * by the jump timer on every tick.
	 */
	private int[]						dists						= new int[0];
	/**
	 * One flag per servo, set when the timer jumps it; its length is the servo count the layout
	 * and script code use.
	 */
	boolean[]							movedServos					= new boolean[0];
	
	// Swing Components
	JButton								btnAdd						= new JButton("Add to Script");
	JButton								btnLeft						= new JButton();
	JButton								btnRight					= new JButton();
	JRadioButton						rbTypeJump					= new JRadioButton("Jump");
	JRadioButton						rbTypeMove					= new JRadioButton("Move");
	JRadioButton						rbWhichAll					= new JRadioButton("All Servos");
	JRadioButton						rbWhichMoved				= new JRadioButton("Moved Servos");
	/**
	 * Servo shown in the first key column; getFirstServoId treats values outside 1 to the servo
	 * count as 1.
	 */
	private int							firstServoId				= 1;
	private Timer						jumpTimer					= null;
	
	// reused by the jump timer
	private StringBuffer				jumpBuf						= new StringBuffer("jump ");
	
	// Swing layout
	private JPanel						pnlKeyMatrix				= new JPanel();
	private GridBagLayout				gridBagLayout				= new GridBagLayout();
	/**
	 * Holds the left and right buttons and is kept across relayouts instead of being removed.
	 */
	private JPanel						pnlKeyRotater				= new JPanel();
	private JLabel						lblDownCoarse				= new JLabel();
	private JLabel						lblDownFine					= new JLabel();
	private JLabel						lblServos					= new JLabel();
	private JLabel						lblUpCoarse					= new JLabel();
	private JLabel						lblUpFine					= new JLabel();
	private JPanel						pnlOptions					= new JPanel();
	
	// Teach key layout
	private static final char[][]		KEYMAP						= {
			{ '1', '2', '3', '4', '5', '6', '7', '8', '9', '0' },
			{ 'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P' },
			{ 'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', ';' },
			{ 'Z', 'X', 'C', 'V', 'B', 'N', 'M', ',', '.', '/' } };
	
	public TeachPanel() {
		try {
			jbInit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Binds both the lowercase and the uppercase keystroke of key, for press and release, to
	 * actions for one servo and step. Punctuation keys need KeyStroke names such as "COMMA", and
	 * one name covers both cases. New actions start enabled only if the panel is visible.
	 */
	private void assignTeachKey(char key, int servoId, int dist) {
		TeachKeyPressedAction press =
		new TeachKeyPressedAction(servoId, dist);
		TeachKeyReleasedAction release = new TeachKeyReleasedAction(servoId);
		press.setEnabled(isVisible());
		release.setEnabled(isVisible());
		String kstrL = null;
		String kstrU = null;
		if (key == ',') {
			kstrU = "COMMA";
			kstrL = "COMMA";
		} else if (key == '.') {
			kstrU = "PERIOD";
			kstrL = "PERIOD";
		} else if (key == ';') {
			kstrU = "SEMICOLON";
			kstrL = "SEMICOLON";
		} else if (key == '/') {
			kstrU = "SLASH";
			kstrL = "SLASH";
		} else {
			kstrL = String.valueOf(Character.toLowerCase(key));
			kstrU = String.valueOf(Character.toUpperCase(key));
		}
		KeyStroke presslowStroke =
		KeyStroke.getKeyStroke("pressed " + kstrL);
		KeyStroke pressupperStroke =
		KeyStroke.getKeyStroke("pressed " + kstrU);
		KeyStroke releaselowStroke =
		KeyStroke.getKeyStroke("released " + kstrL);
		KeyStroke releaseupperStroke =
		KeyStroke.getKeyStroke("released " + kstrU);
		// Action keys join key, servo and step, e.g. 'Q', servo 3, -10 gives "prssQ3-10" and
		// "relQ3-10"; each KEYMAP character is distinct, so no two cells share an entry.
		String key1 = key + "" + servoId + "" + dist;
		String pressKey = "prss" + key1;
		String releaseKey = "rel" + key1;
		// This condition fires the bindings while focus is on any child of the panel, such as a
		// radio button or the Add button.
		InputMap inMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inMap.put(presslowStroke, pressKey);
		inMap.put(pressupperStroke, pressKey);
		inMap.put(releaselowStroke, releaseKey);
		inMap.put(releaseupperStroke, releaseKey);
		getActionMap().put(pressKey, press);
		getActionMap().put(releaseKey, release);
	}
	
	private void clearMovedFlags() {
		for (int i = 0; i < movedServos.length; i++) {
			movedServos[i] = false;
		}
	}
	
	/**
	 * Drops every binding and action from both maps and zeroes all steps, so no servo keeps a step
	 * whose release binding is gone.
	 */
	private void clearTeachKeys() {
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).clear();
		getActionMap().clear();
		for (int i = 0; i < dists.length; i++) {
			dists[i] = 0;
		}
	}
	
	/**
	 * Builds a move or jump script command from the current servo positions.
	 */
	String createScriptingCmd() {
		// With no pod this returns an empty string and leaves the moved flags as they are.
		if (!isPodAvailable()) {
			return "";
		}
		Pod pod = getPod();
		StringBuffer sb = new StringBuffer();
		int numSrv = movedServos.length;
		boolean cmdEmpty = true;
		sb.append(rbTypeMove.isSelected() ? "move " : "jump ");
		for (int i = 0; i < numSrv; i++) {
			// With "All Servos" selected every servo is listed; otherwise only those jumped since
			// the flags were last cleared.
			if (rbWhichAll.isSelected() || movedServos[i]) {
				if (!cmdEmpty) {
					sb.append(", ");
				}
				sb.append(i + 1);
				sb.append(" to ");
				// Example: Move and All with three servos at positions 100, 200 and 300 yields
				// "move 1 to 100, 2 to 200, 3 to 300;".
				sb.append(pod.getServo(i + 1).getPropertyValue(ServoProperty.POS));
				cmdEmpty = false;
			}
		}
		// Flags are cleared even when nothing was listed, so the next line covers only later
		// moves.
		clearMovedFlags();
		if (cmdEmpty) {
			return "";
		}
		return sb.append(';').toString();
	}
	
	public int getFirstServoId() {
		int servoId = firstServoId;
		// With zero servos every value falls back to 1.
		if (servoId < 1 || servoId > movedServos.length) {
			servoId = 1;
		}
		return servoId;
	}
	
	private void initConfig() {
		// The timer is only built here; setKeyActionsEnabled starts and stops it.
		jumpTimer = new Timer(JUMP_INTERVAL_MS, new JumpTimerHandler());
		lblUpCoarse.setText("+ Coarse");
		lblDownCoarse.setText("- Coarse");
		lblUpFine.setText("+ Fine");
		lblDownFine.setText("- Fine");
		lblServos.setText("Servos");
		lblServos.setFont(lblServos.getFont().deriveFont(Font.BOLD));
		if (!UiUtils.isAquaLaf()) {
			Insets btnInsets = new Insets(1, 1, 1, 1);
			btnLeft.setMargin(btnInsets);
			btnRight.setMargin(btnInsets);
		}
		btnLeft.setIcon(RbxImages.icnPrevRecord);
		btnRight.setIcon(RbxImages.icnNextRecord);
		ButtonGroup bg = new ButtonGroup();
		bg.add(rbWhichAll);
		bg.add(rbWhichMoved);
		bg = new ButtonGroup();
		bg.add(rbTypeMove);
		bg.add(rbTypeJump);
		bg = new ButtonGroup();
		setPopupMenu(null);
	}
	
	private void initDefaults() {
		rbWhichAll.setSelected(true);
		rbTypeMove.setSelected(true);
	}
	
	private void initHooks() {
		// nothing to do
	}
	
	private void initLayout() {
		pnlKeyRotater.add(btnLeft);
		pnlKeyRotater.add(btnRight);
		pnlKeyMatrix.setLayout(gridBagLayout);
		pnlKeyMatrix.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		Border padBdr = BorderFactory.createEmptyBorder(1, 2, 1, 2);
		rbWhichAll.setBorder(padBdr);
		rbWhichMoved.setBorder(padBdr);
		rbTypeMove.setBorder(padBdr);
		rbTypeJump.setBorder(padBdr);
		// One two-row, one-column GridLayout instance is shared by both option panels.
		GridLayout optionsLayout = new GridLayout(2, 1);
		Border grpBdr = BorderFactory.createEtchedBorder();
		// Apply to "Which" buttons
		JPanel pnlWhich = new JPanel();
		pnlWhich.setBorder(grpBdr);
		pnlWhich.setLayout(optionsLayout);
		pnlWhich.add(rbWhichAll);
		pnlWhich.add(rbWhichMoved);
		// Apply to "Type" buttons
		JPanel pnlType = new JPanel();
		pnlType.setBorder(grpBdr);
		pnlType.setLayout(optionsLayout);
		pnlType.add(rbTypeMove);
		pnlType.add(rbTypeJump);
		// Finish layouts
		pnlOptions.add(pnlWhich);
		pnlOptions.add(pnlType);
		// Box layout stuff
		pnlKeyMatrix.setAlignmentX(0.5f);
		pnlOptions.setAlignmentX(0.5f);
		btnAdd.setAlignmentX(0.5f);
		// Stacks the key grid, the options and the Add button vertically; the 0.5 alignments above
		// center each one horizontally.
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(pnlKeyMatrix);
		add(pnlOptions);
		add(btnAdd);
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
	}
	
	/**
	 * initDefaults runs after initConfig has put the radio buttons in their groups, so selecting
	 * "All Servos" and "Move" leaves one choice per pair.
	 */
	private void jbInit() throws Exception {
		initConfig();
		initLayout();
		initHooks();
		initDefaults();
	}
	
	/**
	 * Rebuilds the grid: row 0 holds the header, row 1 the rotater and servo numbers, and rows 2
	 * to 5 the step labels plus one key label per column bound to that column's servo.
	 */
	private void layoutKeyMatrix() {
		// Remove old keys
		clearTeachKeys();
		// Every child except the rotater panel is removed; the rotater is added only when it is
		// not already there, as on the first layout.
		boolean needRotater = true;
		Component comps[] = pnlKeyMatrix.getComponents();
		for (int i = 0; i < comps.length; i++) {
			Component c = comps[i];
			if (c == pnlKeyRotater) {
				needRotater = false;
			} else {
				pnlKeyMatrix.remove(c);
			}
		}
		GridBagConstraints gbc = new GridBagConstraints();
		// Layout the servo header
		int numSrv = movedServos.length;
		// At most ten columns, one per KEYMAP column; with 14 servos only ten are shown, starting
		// at getFirstServoId.
		int numKeyCols = Math.min(numSrv, KEYMAP[0].length);
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridwidth = numKeyCols;
		pnlKeyMatrix.add(lblServos, gbc);
		// First column holds the rotater buttons
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 1;
		if (needRotater) {
			pnlKeyMatrix.add(pnlKeyRotater, gbc);
		}
		gbc.gridwidth = 1;
		// Layout servo numbers
		gbc.gridy = 1;
		// Servo IDs are 1-based, user can change first shown servo
		int srvId = getFirstServoId();
		for (int col = 1; col <= numKeyCols; col++) {
			gbc.gridx = col;
			JLabel lbl = new JLabel(String.valueOf(srvId));
			pnlKeyMatrix.add(lbl, gbc);
			// Servo numbers wrap to 1: with 12 servos and first ID 8 the columns show 8 to 12,
			// then 1 to 5.
			if (++srvId > numSrv) {
				srvId = 1;
			}
		}
		// Layout the key movement labels
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.LINE_START;
		gbc.gridy = 2;
		pnlKeyMatrix.add(lblUpCoarse, gbc);
		gbc.gridy = 3;
		pnlKeyMatrix.add(lblDownCoarse, gbc);
		gbc.gridy = 4;
		pnlKeyMatrix.add(lblUpFine, gbc);
		gbc.gridy = 5;
		pnlKeyMatrix.add(lblDownFine, gbc);
		// Layout key labels
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.ipadx = 4;
		gbc.ipady = 2;
		gbc.fill = GridBagConstraints.BOTH;
		Font lblFont = new Font("Monospaced", Font.PLAIN, 12);
		Border bdr = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
		for (int row = 1; row <= 4; row++) {
			// Each key row restarts at the first servo, so a column's four keys drive the servo
			// named in its header.
			int srvId1 = getFirstServoId();
			for (int col = 1; col <= numKeyCols; col++) {
				gbc.gridy = row + 1;
				gbc.gridx = col;
				char key = KEYMAP[row - 1][col - 1];
				JLabel lbl = new JLabel(String.valueOf(key));
				lbl.setHorizontalAlignment(SwingConstants.CENTER);
				lbl.setFont(lblFont);
				lbl.setBorder(bdr);
				pnlKeyMatrix.add(lbl, gbc);
				// Example: row 1, column 1 binds key '1' to the first shown servo with step +10.
				assignTeachKey(key, srvId1, DISTANCES[row - 1]);
				if (++srvId1 > numSrv) {
					srvId1 = 1;
				}
			}
		}
		pnlKeyMatrix.revalidate();
		pnlKeyMatrix.repaint();
	}
	
	@Override
	protected void podChanged(Pod oldPod, Pod newPod) {
		refreshServosConfig();
	}
	
	/**
	 * With no pod both arrays become empty, so the grid has no servo columns and no keys are
	 * bound.
	 */
	private void refreshServosConfig() {
		Pod pod = getPod();
		// No pod means no servos
		int numSrv = 0;
		if (pod != null) {
			numSrv = pod.getServoCount();
		}
		// Arrays are resized before layoutKeyMatrix, which reads movedServos.length as the servo
		// count.
		dists = new int[numSrv];
		movedServos = new boolean[numSrv];
		layoutKeyMatrix();
	}
	
	/**
	 * Relayouts immediately; an out-of-range ID is stored but shown as 1.
	 */
	public void setFirstServoId(int servoId) {
		firstServoId = servoId;
		layoutKeyMatrix();
	}
	
	/**
	 * Enables or disables every action in the map, which holds the teach-key actions. Enabling
	 * also clears the moved flags and starts the jump timer; disabling stops the timer, so held
	 * steps are not sent.
	 */
	void setKeyActionsEnabled(boolean enabled) {
		ActionMap actionMap = getActionMap();
		if (actionMap != null) {
			Object keys[] = actionMap.keys();
			if (keys != null) {
				for (int i = 0; i < keys.length; i++) {
					actionMap.get(keys[i]).setEnabled(enabled);
				}
			}
		}
		if (enabled) {
			clearMovedFlags();
			jumpTimer.start();
		} else {
			jumpTimer.stop();
		}
	}
	
	/**
	 * Each tick rebuilds "jump " plus every servo with a nonzero step and sends it as one teach
	 * command; e.g. dists {10, 0, -1} gives "jump 1 by 10,3 by -1". A held key therefore moves its
	 * servo again on every tick.
	 */
	private class JumpTimerHandler implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (!isPodAvailable()) {
				return;
			}
			StringBuffer jb = jumpBuf;
			// Cutting the buffer to 5 keeps the reused "jump " prefix and drops the previous
			// tick's servo list.
			jb.setLength(5);
			boolean jumpAdded = false;
			for (int i = 0; i < dists.length; i++) {
				int dist = dists[i];
				if (dist != 0) {
					if (jumpAdded) {
						jb.append(',');
					}
					jb.append(i + 1).append(" by ").append(dist);
					jumpAdded = true;
					movedServos[i] = true;
				}
			}
			if (jumpAdded) {
				try {
					getPod().runTeachCommand(jumpBuf.toString());
				} catch (RbxGhostException rge) {
					// ignored; the timer sends another jump on its next tick
				}
			}
		}
	}
	
	/**
	 * Holds the 0-based servo index and the step for one key.
	 */
	private class TeachKeyPressedAction extends AbstractAction {
		private int dist;
		private int servoNdx;
		
		TeachKeyPressedAction(int servoId, int dist) {
			servoNdx = servoId - 1;
			this.dist = dist;
		}
		
		/**
		 * Invoked when a Teach Key is pressed.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// A step is set only while the servo has none, so with two keys of one servo held the
			// first one pressed wins, and key repeat changes nothing.
			if (dists[servoNdx] == 0) {
				dists[servoNdx] = dist;
			}
		}
	} // end class TeachKeyPressedAction
	
	private class TeachKeyReleasedAction extends AbstractAction {
		private int servoNdx;
		
		TeachKeyReleasedAction(int servoId) {
			servoNdx = servoId - 1;
		}
		
		/**
		 * Invoked when a Teach Key is released.
		 */
		public void actionPerformed(ActionEvent e) {
			// Any release for this servo zeroes its step, even if another of its keys is still
			// held.
			dists[servoNdx] = 0;
		}
	} // end class TeachKeyReleasedAction
	
} // end class TeachPanel
