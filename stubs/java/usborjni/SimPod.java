/*
 * Stand-in for one pod of a simulated Usbor board's firmware (see README, stubs/): its servos,
 * digouts and sensors as the board's config image lays them out, a command hopper, and the
 * command interpreter of the script commands the Nexus forwards (move, jump, the servo property
 * commands, digout, power, invert, restart). It builds the pod's cHb, pHb and sHb heartbeats
 * from that state. SimBoard calls it under the board's lock.
 */
package usborjni;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.altavio.internal.ParseError;
import com.altavio.usbor.DeviceDefs;

class SimPod {
	/** Free command slots of an idle pod. */
	static final int HOPPER = 4;

	/** The pHb tags of the servo properties, by the client's property index. */
	static final String[] PROP_TAGS = { "pos", "mnps", "mxps", "ntps", "p0ps", "mxsp", "acl", "dcl", "inv", "pin", "pwr", "absi" };
	static final int POS = 0, MINPOS = 1, MAXPOS = 2, INITPOS = 3, P0POS = 4, MAXSPD = 5, ACCEL = 6, DECEL = 7, INV = 8, PWR = 10, ABSI = 11;

	private static final String[] COMMANDS = { "move", "jump", "minpos", "maxpos", "initpos", "p0pos", "maxspd", "accel", "decel", "accdec", "digout", "power", "invert", "restart" };
	/** The property each command word sets; move and jump set the position. */
	private static final int[] COMMAND_PROPS = { POS, POS, MINPOS, MAXPOS, INITPOS, P0POS, MAXSPD, ACCEL, DECEL, ACCEL, -1, PWR, INV, -1 };
	private static final Pattern TOKEN = Pattern.compile("[A-Za-z]+|[-+]?\\d+|\\S");

	static class Servo {
		int type, port, cflg, rflg;
		/** Configured values of the properties MINPOS..DECEL; used where the property is constant. */
		final int[] rom = new int[DECEL + 1];
		final int[] prop = new int[PROP_TAGS.length];
		final boolean[] dirty = new boolean[PROP_TAGS.length];
		int target;
		int quadCount;

		boolean isRam(int p) {
			return p >= MINPOS && p <= DECEL && (rflg & (1 << (p - 1))) != 0;
		}

		void set(int p, int value) {
			if (prop[p] != value)
				dirty[p] = true;
			prop[p] = value;
		}
	}

	/** A digout or a sensor. */
	static class Part {
		int type, port, maxLow, minHigh;
		int value;
		boolean dirty = true;
	}

	/** A command in the hopper: the id the host gave it and what it does. */
	static class Cmd {
		final int id;
		final String word;
		final int prop;
		final List<int[]> items = new ArrayList<int[]>(); // {index (0 = all), relative 0|1, value}

		Cmd(int id, int kind) {
			this.id = id;
			this.word = COMMANDS[kind];
			this.prop = COMMAND_PROPS[kind];
		}
	}

	/** A command the interpreter refused: its ParseError code and the offset of the bad token. */
	static class CmdError extends Exception {
		final int code, offset;
		final String token;

		CmdError(ParseError err, int offset, String token) {
			super(err.getErrorText());
			this.code = err.getErrorCode();
			this.offset = offset;
			this.token = token;
		}
	}

	final int id;
	final Servo[] servos;
	final Part[] digouts;
	final Part[] sensors;
	private final LinkedList<Cmd> hopper = new LinkedList<Cmd>();
	private Cmd current;
	private int action = DeviceDefs.RBT_ACTION_IDLE;
	private int actionId;
	private boolean paused;

	SimPod(int id, Servo[] servos, Part[] digouts, Part[] sensors) {
		this.id = id;
		this.servos = servos;
		this.digouts = digouts;
		this.sensors = sensors;
		restart();
	}

	/** Servos to initpos, RAM properties to their configured or default values, digouts off. */
	private void restart() {
		int[] defaults = { 0, DeviceDefs.DEFAULT_MINPOS, DeviceDefs.DEFAULT_MAXPOS, DeviceDefs.DEFAULT_INITPOS, DeviceDefs.DEFAULT_P0POS,
				DeviceDefs.DEFAULT_MAXSPD, DeviceDefs.DEFAULT_ACCDEC, DeviceDefs.DEFAULT_ACCDEC };
		for (Servo s : servos) {
			for (int p = MINPOS; p <= DECEL; p++)
				s.set(p, s.isRam(p) ? defaults[p] : s.rom[p]);
			s.set(INV, 0);
			s.set(PWR, 1);
			s.set(POS, s.prop[INITPOS]);
			s.target = s.prop[INITPOS];
		}
		for (Part d : digouts)
			setPart(d, 0);
	}

	private static void setPart(Part part, int value) {
		if (part.value != value)
			part.dirty = true;
		part.value = value;
	}

	/** Marks every value dirty, so the next heartbeats carry them all. */
	void refresh() {
		for (Servo s : servos)
			java.util.Arrays.fill(s.dirty, true);
		for (Part d : digouts)
			d.dirty = true;
		for (Part s : sensors)
			s.dirty = true;
	}

	/**
	 * Checks the whole command and queues it, or runs it at once when immediate; throws CmdError and
	 * queues nothing when it is bad.
	 */
	void command(int cmdId, String text, boolean immediate) throws CmdError {
		Cmd cmd = parse(cmdId, text);
		if (immediate) {
			run(cmd);
			return;
		}
		if (hopper.size() >= HOPPER)
			throw new CmdError(ParseError.NOT_NOW, 0, null);
		hopper.add(cmd);
		if (current == null)
			next();
	}

	private Cmd parse(int cmdId, String text) throws CmdError {
		List<String> toks = new ArrayList<String>();
		List<Integer> offs = new ArrayList<Integer>();
		Matcher m = TOKEN.matcher(text);
		while (m.find()) {
			toks.add(m.group());
			offs.add(m.start());
		}
		toks.add("");
		offs.add(text.length());
		Tokens t = new Tokens(toks, offs);

		String word = t.next().toLowerCase();
		int kind = java.util.Arrays.asList(COMMANDS).indexOf(word);
		if (kind < 0)
			throw t.error(ParseError.UNKNOWN_COMMAND);
		Cmd cmd = new Cmd(cmdId, kind);
		boolean digout = word.equals("digout");
		boolean onOff = digout || cmd.prop == PWR || cmd.prop == INV;
		boolean[] seen = new boolean[Math.max(servos.length, digouts.length) + 1];
		while (!word.equals("restart")) {
			String idTok = t.next();
			int index = 0;
			if (!(onOff && !digout && idTok.equalsIgnoreCase("all")))
				index = t.number(idTok, 1, digout ? digouts.length : servos.length);
			if (seen[index] && index > 0)
				throw t.error(digout ? ParseError.DUPLICATE_DIGOUT_NUM : ParseError.DUPLICATE_SERVO_NUM);
			seen[index] = true;
			Servo s = digout || index == 0 ? null : servos[index - 1];
			if (s != null && word.equals("move") && s.type == DeviceDefs.PART_TYPE_JUMP_SERVO)
				throw t.error(ParseError.MOVE_NOT_ALLOWED);
			if (s != null && cmd.prop >= MINPOS && cmd.prop <= DECEL
					&& (!s.isRam(cmd.prop) || (word.equals("accdec") && !s.isRam(DECEL))))
				throw t.error(ParseError.SERVO_PROP_READ_ONLY);
			if (onOff) {
				String state = t.next().toLowerCase();
				if (!state.equals("on") && !state.equals("off"))
					throw t.error(ParseError.ON_OFF_EXPECTED);
				cmd.items.add(new int[] { index, 0, state.equals("on") ? 1 : 0 });
			} else {
				String type = t.next().toLowerCase();
				if (!type.equals("to") && !type.equals("by"))
					throw t.error(ParseError.MOVE_TYPE_REQUIRED);
				if (type.equals("by") && cmd.prop != POS)
					throw t.error(ParseError.ABS_MOVE_TYPE_ONLY);
				int value;
				if (cmd.prop == POS)
					value = t.number(t.next(), Integer.MIN_VALUE, Integer.MAX_VALUE);
				else if (cmd.prop == P0POS)
					value = t.number(t.next(), DeviceDefs.PHYS_MINPOS, DeviceDefs.PHYS_MAXPOS);
				else if (cmd.prop >= MAXSPD)
					value = t.number(t.next(), DeviceDefs.MIN_MAXSPD, DeviceDefs.MAX_MAXSPD);
				else
					value = t.number(t.next(), DeviceDefs.PHYS_MINPOS - s.prop[P0POS], DeviceDefs.PHYS_MAXPOS - s.prop[P0POS]);
				cmd.items.add(new int[] { index, type.equals("by") ? 1 : 0, value });
			}
			if (!t.peek().equals(","))
				break;
			t.next();
		}
		if (t.peek().equals(";"))
			t.next();
		if (t.next().length() > 0)
			throw t.error(ParseError.EOC_EXPECTED);
		return cmd;
	}

	/** The tokens of one command with their offsets in its text; "" past the end. */
	private static class Tokens {
		private final List<String> toks;
		private final List<Integer> offs;
		private int at = -1;

		Tokens(List<String> toks, List<Integer> offs) {
			this.toks = toks;
			this.offs = offs;
		}

		String next() {
			at = Math.min(at + 1, toks.size() - 1);
			return toks.get(at);
		}

		String peek() {
			return toks.get(Math.min(at + 1, toks.size() - 1));
		}

		int number(String tok, int min, int max) throws CmdError {
			long value;
			try {
				value = Long.parseLong(tok.startsWith("+") ? tok.substring(1) : tok);
			} catch (NumberFormatException ex) {
				throw error(ParseError.INVALID_NUMBER);
			}
			if (value < min || value > max)
				throw error(ParseError.OUT_OF_RANGE_NUMBER);
			return (int) value;
		}

		CmdError error(ParseError err) {
			String tok = toks.get(at);
			return new CmdError(err, offs.get(at), tok.length() > 0 ? tok : null);
		}
	}

	/** Does what a command says; moves only set their servos' targets. */
	private void run(Cmd cmd) {
		if (cmd.word.equals("restart")) {
			restart();
			return;
		}
		for (int[] item : cmd.items) {
			if (cmd.prop == -1) {
				setPart(digouts[item[0] - 1], item[2]);
				continue;
			}
			for (int i = 0; i < servos.length; i++) {
				if (item[0] != 0 && item[0] != i + 1)
					continue;
				Servo s = servos[i];
				if (cmd.prop == POS) {
					int target = item[1] == 1 ? s.target + item[2] : item[2];
					s.target = Math.max(s.prop[MINPOS], Math.min(s.prop[MAXPOS], target));
					if (cmd.word.equals("jump"))
						moveServo(s, Integer.MAX_VALUE);
				} else {
					s.set(cmd.prop, item[2]);
					boolean tracks = (s.cflg & DeviceDefs.CFG_FLG_DECEL_ACCEL_DIFFER_BMSK) == 0;
					if (cmd.prop == ACCEL && (tracks || cmd.word.equals("accdec")) && s.isRam(DECEL))
						s.set(DECEL, item[2]);
				}
			}
		}
	}

	/** Moves a powered servo toward its target by at most step. */
	private static void moveServo(Servo s, int step) {
		if (s.prop[PWR] == 0 || s.prop[POS] == s.target)
			return;
		int delta = Math.max(-step, Math.min(step, s.target - s.prop[POS]));
		s.set(POS, s.prop[POS] + delta);
		s.prop[ABSI] += Math.abs(delta);
		s.dirty[ABSI] = true;
		s.quadCount += delta;
	}

	/** Starts the next queued command, or goes idle. */
	private void next() {
		current = hopper.poll();
		if (current == null) {
			action = DeviceDefs.RBT_ACTION_IDLE;
			return;
		}
		action = DeviceDefs.RBT_ACTION_BUSY;
		actionId = current.id;
		run(current);
	}

	/** One motion step; returns true when the pod's action changed (a cHb is due). */
	boolean tick() {
		if (paused)
			return false;
		for (Servo s : servos)
			moveServo(s, s.prop[MAXSPD]);
		int before = action;
		int beforeId = actionId;
		while (current != null && isDone(current))
			next();
		return action != before || actionId != beforeId;
	}

	private boolean isDone(Cmd cmd) {
		if (cmd.prop != POS)
			return true;
		for (int[] item : cmd.items) {
			Servo s = servos[item[0] - 1];
			if (s.prop[PWR] != 0 && s.prop[POS] != s.target)
				return false;
		}
		return true;
	}

	/** Clears the hopper and stops every servo where it is. */
	String stop(int ubt) {
		hopper.clear();
		current = null;
		for (Servo s : servos)
			s.target = s.prop[POS];
		action = DeviceDefs.RBT_ACTION_STOPPING;
		String stopping = commandHeartbeat(ubt);
		action = DeviceDefs.RBT_ACTION_IDLE;
		return stopping;
	}

	void setPaused(boolean pause) {
		paused = pause;
	}

	String commandHeartbeat(int ubt) {
		return "<msg><cHb podId=\"" + id + "\"><act id=\"" + actionId + "\">" + action + "</act><fre>" + (HOPPER - hopper.size())
				+ "</fre><ubt>" + ubt + "</ubt></cHb></msg>";
	}

	/** The changed servo properties and digouts, the pause flag and the board time. */
	String propertyHeartbeat(int ubt) {
		StringBuilder sb = new StringBuilder("<msg><pHb podId=\"" + id + "\">");
		for (int p = 0; p < PROP_TAGS.length; p++) {
			StringBuilder list = new StringBuilder();
			for (int i = 0; i < servos.length; i++) {
				Servo s = servos[i];
				boolean absi = p == ABSI;
				if (!s.dirty[p] || absi && (s.cflg & DeviceDefs.CFG_FLG_ENABLE_ABSI_BMSK) == 0)
					continue;
				list.append(list.length() > 0 ? " s" : "s").append(i + 1).append(' ').append(s.prop[p]);
				s.dirty[p] = absi && s.prop[p] != 0;
				if (absi)
					s.prop[p] = 0;
			}
			if (list.length() > 0)
				sb.append('<').append(PROP_TAGS[p]).append('>').append(list).append("</").append(PROP_TAGS[p]).append('>');
		}
		StringBuilder dig = new StringBuilder();
		for (int i = 0; i < digouts.length; i++) {
			if (digouts[i].dirty)
				dig.append(dig.length() > 0 ? " d" : "d").append(i + 1).append(' ').append(digouts[i].value);
			digouts[i].dirty = false;
		}
		if (dig.length() > 0)
			sb.append("<dig>").append(dig).append("</dig>");
		sb.append("<pse>").append(paused ? 1 : 0).append("</pse>");
		return sb.append("<ubt>").append(ubt).append("</ubt></pHb></msg>").toString();
	}

	/**
	 * The changed sensor values: an ADC reads the position of the servo on its port of the board,
	 * scaled to 0..255, or drifts slowly where no servo is; a quadrature input counts the movement
	 * of that servo, reported as increments. Null when no sensor has news.
	 */
	String sensorHeartbeat(Servo[] servoByPort, int tick, int ubt) {
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < sensors.length; i++) {
			Part sns = sensors[i];
			Servo s = sns.port < servoByPort.length ? servoByPort[sns.port] : null;
			int value;
			if (sns.type == DeviceDefs.PART_TYPE_QSENSOR) {
				value = s == null ? 0 : Math.max(-126, Math.min(126, s.quadCount));
				if (s != null)
					s.quadCount -= value;
				if (value != 0)
					sns.dirty = true;
			} else {
				if (s != null) {
					int range = Math.max(1, s.prop[MAXPOS] - s.prop[MINPOS]);
					value = Math.max(0, Math.min(255, (s.prop[POS] - s.prop[MINPOS]) * 255 / range));
				} else {
					value = (tick / 10 + sns.port * 16) % 510;
					value = value > 255 ? 510 - value : value;
				}
				setPart(sns, value);
			}
			if (sns.dirty)
				list.append(list.length() > 0 ? " s" : "s").append(i + 1).append(' ').append(value);
			sns.dirty = false;
		}
		if (list.length() == 0)
			return null;
		return "<msg><sHb podId=\"" + id + "\"><sns>" + list + "</sns><ubt>" + ubt + "</ubt></sHb></msg>";
	}
}
