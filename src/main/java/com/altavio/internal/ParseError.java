/*
 * Fixed table of parse errors, each an immutable pair of numeric code and message text, built once
 * when the class loads. The static block creates every constant and collects all but UNKNOWN_ERROR
 * into ALL. getParseError scans ALL to turn a code back into its error, and getAllParseErrors
 * hands ALL out as a copy. Codes are 0, 100 to 131, and 500 to 520 counted by errCode; any other
 * code maps to UNKNOWN_ERROR with code -1. The private constructor keeps the set closed.
 */
package com.altavio.internal;

public class ParseError
{
	/**
	 * Each constant here is a blank final, so Java requires the static block to assign it exactly
	 * once; declaring a new one without assigning it fails to compile.
	 */
	public static final ParseError ABS_MOVE_TYPE_ONLY;
	private static final ParseError[] ALL;
	public static final ParseError DUPLICATE_DIGOUT_NUM;
	public static final ParseError DUPLICATE_SERVO_NUM;
	public static final ParseError EOC_EXPECTED;
	/**
	 * Counter used only while the static block numbers the 500 range; it holds 521 once class
	 * loading finishes.
	 */
	private static int errCode;

	/**
	 * Returns a fresh array on every call, so changing it leaves ALL and later lookups untouched;
	 * UNKNOWN_ERROR is not in it.
	 */
	public static final ParseError[] getAllParseErrors()
	{
		ParseError[] copy = new ParseError[ ALL.length ];
		System.arraycopy(ALL, 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * Linear scan returning the first match, which is unique because every code is distinct: 131
	 * gives MOVE_NOT_ALLOWED, 515 gives NOT_NOW_RESYNC, and 200 or any other unlisted code gives
	 * UNKNOWN_ERROR.
	 */
	public static ParseError getParseError(int errorCode)
	{
		ParseError retError = UNKNOWN_ERROR;
		for (int ii = 0; ii < ALL.length; ii++)
		{
			if ( ALL[ii].getErrorCode() == errorCode )
			{
				retError = ALL[ii];
				break;
			}
		}
		return retError;
	}

	/**
	 * For a code not in ALL this yields "Unknown error."
	 */
	public static String getParseErrorText(int errorCode)
	{
		return getParseError(errorCode).getErrorText();
	}

	public static final ParseError INCOMPLETE_IDENTIFY;

	public static final ParseError INVALID_COGNIT_LIST;
	public static final ParseError INVALID_DIGOUT_ID;
	public static final ParseError INVALID_DIGOUT_LIST;
	public static final ParseError INVALID_NUMBER;
	public static final ParseError INVALID_OPTION;
	public static final ParseError INVALID_POD_ID;
	public static final ParseError INVALID_SENSOR_ID;
	public static final ParseError INVALID_SENSOR_LIST;

	public static final ParseError INVALID_SENSOR_TYPE;
	public static final ParseError INVALID_SERVO_ID;
	public static final ParseError INVALID_SERVO_LIST;
	public static final ParseError LITERAL_EXPECTED;
	public static final ParseError MISPLACED_END;
	public static final ParseError MOVE_NOT_ALLOWED;
	public static final ParseError MOVE_TYPE_REQUIRED;

	public static final ParseError NOT_IN_DEFINITION;

	public static final ParseError NOT_NOW;
	public static final ParseError NOT_NOW_RESYNC;

	public static final ParseError NO_ERROR;
	public static final ParseError NO_RECURSIVE_MACRO;

	public static final ParseError ON_OFF_EXPECTED;

	public static final ParseError OUT_OF_RANGE_NUMBER;
	public static final ParseError SERVO_PROP_READ_ONLY;
	public static final ParseError SYMBOL_EXPECTED;
	public static final ParseError TOKEN_TOO_LONG;
	public static final ParseError UNKNOWN_CAMERA;
	public static final ParseError UNKNOWN_COMMAND;
	/**
	 * Set in its declaration rather than in the static block. Its code -1 is not in ALL, so it
	 * only comes back as the fallback for unmatched codes.
	 */
	public static final ParseError UNKNOWN_ERROR = new ParseError(-1, "Unknown error.");
	public static final ParseError UNKNOWN_USBOR;
	public static final ParseError WAIT_REPLACES_PAUSE;
	public static final ParseError XML_CMDID_EXPECTED;
	public static final ParseError XML_EQUALS_EXPECTED;
	public static final ParseError XML_ESCAPE_INVALID;

	public static final ParseError XML_GREATER_THAN_EXPECTED;
	public static final ParseError XML_INVALID_ATTR;
	
	public static final ParseError XML_INVALID_NESTING;
	public static final ParseError XML_INVALID_ROOT_ELEMENT;
	public static final ParseError XML_KEYWORD_NOT_AS_INPUT;
	public static final ParseError XML_MALFORMED_MSG;
	public static final ParseError XML_MSGID_EXPECTED;
	public static final ParseError XML_NON_MATCHING_END_TAG;
	public static final ParseError XML_PARAM_VAL_EXPECTED;
	public static final ParseError XML_QUOTES_EXPECTED;
	public static final ParseError XML_ROBOTID_EXPECTED;
	public static final ParseError XML_UNEXPECTED_ELEMENT;
	public static final ParseError XML_UNEXPECTED_INNARDS;
	
	public static final ParseError XML_UNEXPECTED_PCDATA;
	public static final ParseError XML_UNKNOWN_ATTR;
	public static final ParseError XML_UNKNOWN_ATTRIBUTE_VALUE;
	public static final ParseError XML_UNKNOWN_ELEM;

	/**
	 * Runs once at class load, and ALL is assigned last, after every constant it lists exists.
	 */
	static
	{
		// Code 0 marks success. Codes 100 to 131 are written out as fixed numbers, so reordering
		// these lines changes no code.
		NO_ERROR = new ParseError(0, "No error.");
		TOKEN_TOO_LONG = new ParseError(100, "Token too long.");
		INVALID_NUMBER = new ParseError(101, "Number is invalid.");
		OUT_OF_RANGE_NUMBER = new ParseError(102, "Number is out of range.");
		EOC_EXPECTED = new ParseError(103, "End of command expected.");
		UNKNOWN_COMMAND = new ParseError(104, "Command not recognized.");
		DUPLICATE_DIGOUT_NUM = new ParseError(105, "Duplicate digout number.");
		DUPLICATE_SERVO_NUM = new ParseError(106, "Duplicate servo number.");
		MOVE_TYPE_REQUIRED = new ParseError(107, "Move type required: to, by.");
		ABS_MOVE_TYPE_ONLY = new ParseError(108, "Requires 'to', not 'by'.");
		INVALID_OPTION = new ParseError(109, "Invalid option.");
		ON_OFF_EXPECTED = new ParseError(110, "State expected: on, off.");

		SERVO_PROP_READ_ONLY = new ParseError(111, "Servo property is read-only.");

		XML_UNKNOWN_ELEM = new ParseError(112, "XML element not recognized.");
		XML_UNKNOWN_ATTR = new ParseError(113, "XML attribute not recognized.");
		XML_INVALID_ATTR = new ParseError(114, "Invalid XML attribute for element.");
		XML_EQUALS_EXPECTED = new ParseError(115, "'=' expected.");
		XML_QUOTES_EXPECTED = new ParseError(116, "'\"' expected.");
		XML_GREATER_THAN_EXPECTED = new ParseError(117, "'>' expected.");
		XML_INVALID_NESTING = new ParseError(118, "Invalid XML element nesting.");
		XML_NON_MATCHING_END_TAG = new ParseError(119, "Non-matching XML element end tag.");
		XML_UNEXPECTED_PCDATA = new ParseError(120, "Unexpected character data encountered.");
		XML_MALFORMED_MSG = new ParseError(121, "Malformed XML message.");
		XML_INVALID_ROOT_ELEMENT = new ParseError(122, "Invalid XML root element.");
		XML_KEYWORD_NOT_AS_INPUT = new ParseError(123, "XML keyword not allowed in input message.");
		XML_UNEXPECTED_ELEMENT = new ParseError(124, "Unexpected element encountered.");
		XML_UNEXPECTED_INNARDS = new ParseError(125, "Unexpected element innards encountered.");
		XML_MSGID_EXPECTED = new ParseError(126, "Message ID expected.");
		XML_ROBOTID_EXPECTED = new ParseError(127, "Pod ID expected.");
		XML_CMDID_EXPECTED = new ParseError(128, "Script command ID expected.");
		XML_PARAM_VAL_EXPECTED = new ParseError(129, "Parameter value expected.");
		NOT_NOW = new ParseError(130, "Cannot perform task at this time.");
		MOVE_NOT_ALLOWED = new ParseError(131, "Move not allowed for this type of servo.");

		// From here codes come from errCode++ in line order: LITERAL_EXPECTED is 500,
		// SYMBOL_EXPECTED 501, and so on up to INVALID_COGNIT_LIST at 520. Inserting a line in the
		// middle renumbers every constant after it, while appending at the end keeps existing
		// codes.
		errCode = 500;
		LITERAL_EXPECTED = new ParseError(errCode++, "Literal expected.");
		SYMBOL_EXPECTED = new ParseError(errCode++, "Symbol expected.");
		INVALID_POD_ID = new ParseError(errCode++, "Invalid pod ID.");
		INVALID_SERVO_ID = new ParseError(errCode++, "Invalid servo ID.");
		INVALID_DIGOUT_ID = new ParseError(errCode++, "Invalid digout ID.");
		INVALID_SENSOR_ID = new ParseError(errCode++, "Invalid sensor ID.");
		INVALID_SENSOR_TYPE = new ParseError(errCode++, "Invalid sensor type.");

		INCOMPLETE_IDENTIFY = new ParseError(errCode++, "Incomplete 'identify' message.");

		INVALID_SERVO_LIST = new ParseError(errCode++, "Invalid servo list.");
		INVALID_SENSOR_LIST = new ParseError(errCode++, "Invalid sensor list.");
		INVALID_DIGOUT_LIST = new ParseError(errCode++, "Invalid digout list.");

		//Macro
		MISPLACED_END = new ParseError(errCode++, "Misplaced 'end' keyword.");
		NOT_IN_DEFINITION = new ParseError(errCode++, "Not allowed in macro definitions.");
		NO_RECURSIVE_MACRO = new ParseError(errCode++, "Cannot call the same macro in its own definition.");

		UNKNOWN_USBOR = new ParseError(errCode++, "Unknown Usbor.");
		// NOT_NOW_RESYNC gets code 515, distinct from NOT_NOW at 130 although both messages open
		// with the same sentence.
		NOT_NOW_RESYNC = new ParseError(errCode++, "Cannot perform task at this time. Resynchronizing.");

		XML_ESCAPE_INVALID = new ParseError(errCode++, "Invalid XML escape sequence.");

		WAIT_REPLACES_PAUSE = new ParseError(errCode++, "Please use 'wait'. 'wait' replaces 'pause'.");
		UNKNOWN_CAMERA = new ParseError(errCode++, "Unknown camera.");

		XML_UNKNOWN_ATTRIBUTE_VALUE = new ParseError(errCode++, "Unknown attribute value.");
		INVALID_COGNIT_LIST = new ParseError(errCode++, "Invalid cognit list.");

		// Lists the 54 constants created above in ascending code order. A constant left out here
		// is missed by getParseError, which returns UNKNOWN_ERROR for its code instead.
		ALL = new ParseError[]  {	NO_ERROR, TOKEN_TOO_LONG, INVALID_NUMBER, OUT_OF_RANGE_NUMBER, EOC_EXPECTED,
									UNKNOWN_COMMAND, DUPLICATE_DIGOUT_NUM, DUPLICATE_SERVO_NUM, MOVE_TYPE_REQUIRED,
									ABS_MOVE_TYPE_ONLY, INVALID_OPTION, ON_OFF_EXPECTED, SERVO_PROP_READ_ONLY,
									XML_UNKNOWN_ELEM, XML_UNKNOWN_ATTR, XML_INVALID_ATTR, XML_EQUALS_EXPECTED,
									XML_QUOTES_EXPECTED, XML_GREATER_THAN_EXPECTED, XML_INVALID_NESTING, 
									XML_NON_MATCHING_END_TAG, XML_UNEXPECTED_PCDATA,
									XML_MALFORMED_MSG, XML_INVALID_ROOT_ELEMENT, XML_KEYWORD_NOT_AS_INPUT, XML_UNEXPECTED_ELEMENT, XML_UNEXPECTED_INNARDS,
									XML_MSGID_EXPECTED, XML_ROBOTID_EXPECTED, XML_CMDID_EXPECTED, XML_PARAM_VAL_EXPECTED,
									NOT_NOW, MOVE_NOT_ALLOWED, LITERAL_EXPECTED, SYMBOL_EXPECTED,
									INVALID_POD_ID, INVALID_SERVO_ID, INVALID_DIGOUT_ID,
									INVALID_SENSOR_ID, INVALID_SENSOR_TYPE, INCOMPLETE_IDENTIFY,
									INVALID_SERVO_LIST, INVALID_SENSOR_LIST, INVALID_DIGOUT_LIST,
									MISPLACED_END, NOT_IN_DEFINITION, NO_RECURSIVE_MACRO,
									UNKNOWN_USBOR, NOT_NOW_RESYNC, XML_ESCAPE_INVALID, WAIT_REPLACES_PAUSE,
									UNKNOWN_CAMERA, XML_UNKNOWN_ATTRIBUTE_VALUE, INVALID_COGNIT_LIST
		};
	}

	/**
	 * Both fields are set only by the private constructor, so each constant is immutable once
	 * built.
	 */
	private final int code;
	private final String text;

	private ParseError(int errorCode, String errorText)
	{
		code = errorCode;
		text = errorText;
	}

	public int getErrorCode()
	{
		return code;
	}

	public String getErrorText()
	{
		return text;
	}

	/**
	 * Returns the message text only, so string concatenation with a ParseError shows the text
	 * without its code.
	 */
	@Override
	public String toString()
	{
		return text;
	}
}
