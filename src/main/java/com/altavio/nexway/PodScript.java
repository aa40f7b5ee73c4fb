package com.altavio.nexway;

import com.altavio.internal.RbxFileNotFoundException;
import com.altavio.internal.RbxIOException;
import com.altavio.internal.Token;

/**
 * A PodScript
 */
public class PodScript
{

    final static String RBX_SCRIPT_VER_STR = "1.0.0";

    /**
     * Never null. The setters turn null into "", so callers can rely on a non-null string.
     */
    private String name = "";
    private String text = "";

    /** Tokens used for script file. */
    static final Token ELEM_podScript = new Token("podScript"),
            ELEM_name = new Token("name"),
            ELEM_text = new Token("text");
    static final Token ATTR_version = new Token("version");

/* --------------------------------------------------------
                         Constructors/Destructors
   -------------------------------------------------------- */

    /** Creates a PodScript with the specified text and name. */
    public PodScript(String text, String name)
    {
        // Both setters accept null, so the shorter constructors can pass null for missing parts.
        setText(text);
        setName(name);
    }

    /** Creates a PodScript with the specified text and an empty name. */
    public PodScript(String text)
    {
        this(text, null);
    }

    /** Creates a blank PodScript. */
    public PodScript()
    {
        this(null, null);
    }


/* --------------------------------------------------------
                         Methods
   -------------------------------------------------------- */


    /*
     * Static Methods
     */

/** Reads in a PodScript object from a .podscript file on disk. */
    public static PodScript readPodScript(String fileName)
        throws RbxFileNotFoundException, RbxIOException
    {
        return PodScriptReader.read(fileName);
    }


    /*
     * Non-Static Methods
     */

/** Gets the PodScript's name. If this returns ""
  * there is no name to this script. */
    public synchronized String getName()
    {
        return name;
    }

/** Gets the text of the PodScript. If this returns ""
  * there is no script to this PodScript. */
    public synchronized String getText()
    {
        return text;
    }



/** Sets the name of this PodScript. Null is allowed, but
  * will result in "" as the name. */
    public synchronized void setName(String _name)
    {
        // For example, setName(null) leaves the name as "", and getName() then reports "no name".
        name = _name == null ? "" : _name;
    }

/** Sets the text of this PodScript. Null is allowed, but
  * will result in "" as the text. */
    public synchronized void setText(String _text)
    {
        text = _text == null ? "" : _text;
    }

/** Gets the text of this PodScript. */
    public synchronized String toString() { return text; }

/** Writes out a PodScript object to a .podscript file on disk. */
    public static void writePodScript(String scriptText, String scriptName, String fileName)
        throws RbxIOException
    {
        // The text and name pass through the constructor, so null values are written as "".
        PodScriptWriter.write(new PodScript(scriptText, scriptName), fileName);
    }

/** Writes out a PodScript object to a .podscript file on disk. */
    public static void writePodScript(PodScript podScript, String fileName)
        throws RbxIOException
    {
        PodScriptWriter.write(podScript, fileName);
    }
}
