/*
 * Edits a script held in a text area and tied to an optional backing file, tracking unsaved edits
 * in a dirty flag and showing the file name as status text, with " (modified)" appended while
 * dirty. A document listener sets the flag on every insert or removal, and loading, opening,
 * creating or saving resets it through resetScriptInfo. newScript and openScript first run
 * promptIfDirty, which can save before the current text is replaced. saveScript writes straight to
 * the file unless there is none or modifiedVer is set, in which case it goes through saveScriptAs.
 * One file chooser is created lazily and shared by every instance.
 */
package com.altavio.nexway.gui;

import com.altavio.internal.RbxUtil;
import com.altavio.nexway.PodScript;

import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ScriptLocalPanel extends BasicTextPanel {
	
	/**
	 * Moves keyboard focus into the text area when the panel becomes visible, but only if focus is
	 * on this panel or nowhere, so focus is not taken from another component.
	 */
	private class ComponentHandler extends ComponentAdapter {
		public void componentShown(ComponentEvent evt) {
			
			// Hand focus to the text area if this panel has focus
			// or no component currently owns the keyboard focus.
			
	        if (hasFocus() || KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner()==null)
	        {
	        	if (ScriptLocalPanel.this.textArea != null) 
	        		ScriptLocalPanel.this.textArea.requestFocusInWindow();
	        }
	    }
	}
	
	private class DocumentHandler implements DocumentListener {

		public void changedUpdate(DocumentEvent e) { }

		/**
		 * Any insertion or removal, including one made by setText, marks the script dirty and
		 * updates the status name.
		 */
		public void insertUpdate(DocumentEvent e) {
			dirty = true;
			refreshScriptName();
		}

		public void removeUpdate(DocumentEvent e) {
			dirty = true;
			refreshScriptName();
		}
	}

	private class FocusHandler implements FocusListener {

		/**
		 * Forwards focus received by the panel itself to the text area.
		 */
		public void focusGained(FocusEvent e) {
			if (ScriptLocalPanel.this.textArea != null) {
				ScriptLocalPanel.this.textArea.requestFocusInWindow();
			}
		}

		public void focusLost(FocusEvent e) {
		}
	}

	private static final String DEFAULT_SCRIPT_NAME="Untitled Script";

	private static final String[] DIRTY_OPTS={"Save","Don't Save","Cancel"};

	private static final String MODIFIED_SUFFIX=" (modified)";
	
	private boolean dirty=false;

	/**
	 * Static, so every panel shares one chooser and it keeps its last directory; getFileChooser
	 * points its selected file at the calling panel's file each time.
	 */
	private static JFileChooser fileChooser=null;

	/**
	 * Set when a load failed or when setScript received a path carrying the modified suffix; it
	 * makes saveScript ask for a location instead of writing to scriptFile.
	 */
	private boolean modifiedVer=false;
	private File scriptFile=null;

	private boolean showScriptName=true;
	
    public ScriptLocalPanel() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addDocumentListener(DocumentListener l)
	{
		textArea.getDocument().addDocumentListener(l);
	}

	public void clearDirty()
	{
		dirty=false;
		refreshScriptName();
	}

	@Override
	protected JTextArea createTextArea() {
	
		JTextArea jta = new UndoableTextArea();
		jta.setCaret(new RbxCaret());
		return jta;
	}
	
	/**
	 * Guaranteed to return non-null value if successful
	 */
	private JFileChooser getFileChooser() {
		// The filter is reset on every call, not just on creation, because the user may have
		// picked another filter in an earlier dialog.
		JFileChooser chooser=fileChooser;

		if(chooser==null) {
			String rbxUserDir=RbxUtil.getAltavioUserDirPath();
			chooser=new JFileChooser(rbxUserDir);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.addChoosableFileFilter(PodScriptFileFilter.getInstance());
			fileChooser=chooser;
		}
		PodScriptFileFilter ff=PodScriptFileFilter.getInstance();
		if(chooser.getFileFilter()!=ff) {
			chooser.setFileFilter(ff);
		}

		if(scriptFile!=null) {
			chooser.setSelectedFile(scriptFile);
		}

		return chooser;
	}

	public PodScript getScript()
	{
		String scriptName=getUndecoratedScriptName();
		return new PodScript(textArea.getText(),scriptName);
	}

	public String getScriptName()
	{
		String s=getUndecoratedScriptName();
		// The suffix is only added to a non-empty name, so a dirty untitled script gives "", which
		// refreshScriptName replaces with the default name; a dirty "a.pod" gives "a.pod
		// (modified)".
		if(dirty&&s.length()!=0) {
			s=s+MODIFIED_SUFFIX;
		}
		return s;
	}

	public String getScriptPath()
	{
		String s=getUndecoratedScriptPath();
		if(dirty&&s.length()!=0) {
			s=s+MODIFIED_SUFFIX;
		}
		return s;
	}
	
	public String getScriptText()
	{
		return textArea.getText();
	}
	
	public String getUndecoratedScriptName()
	{
		return(scriptFile!=null)?scriptFile.getName():"";
	}
	
	public String getUndecoratedScriptPath()
	{
		return(scriptFile!=null)?scriptFile.getAbsolutePath():"";
	}
	
	public boolean isDirty()
	{
		return dirty;
	}

    private void jbInit() throws Exception {

    	addComponentListener(new ComponentHandler());
    	addFocusListener(new FocusHandler());

		textArea.getDocument().addDocumentListener(new DocumentHandler());

		refreshScriptName();
    }

	/**
	 * Loads script from given file name.
	 * If script loaded okay, returns true.
	 * If the file is missing or can't be read, returns false.
	 */
	public boolean loadScript(String path) {
		
		File f=new File(path);
		String script=null;
		String err=null;

		try {
			script=ScriptLocalPanel.readScript(f);
		}
		catch(FileNotFoundException ex) {
			err="File not found: ";
		}
		catch(IOException ex) {
			err="Error reading from file: ";
		}

		// Runs even when reading failed, so the text is set from a null script and the path is
		// still remembered; the error status set below then replaces the name shown by
		// resetScriptInfo.
		resetScriptInfo(f,script);

		if(err!=null) {
			// Forces the next saveScript through the Save As dialog, since the remembered file
			// could not be read.
			modifiedVer=true;
			setStatusText(err+path);
			return false;
		}
		return true;
	}

	public boolean newScript()
	{
		if(!promptIfDirty()) { return false; }
		resetScriptInfo(null,null);
		return true;
	}

	public boolean openScript()
	{
		if(!promptIfDirty()) { return false; }
		JFileChooser chooser=getFileChooser();

		// Cancelling or closing the dialog returns false and leaves the current script untouched.
		int opt=chooser.showOpenDialog(this);
		if(opt==JFileChooser.APPROVE_OPTION) {

			File f=chooser.getSelectedFile();

			try {
				String script=ScriptLocalPanel.readScript(f);
				resetScriptInfo(f,script);
			}
			catch(FileNotFoundException ex) {
				JOptionPane.showMessageDialog(this,"File not found: "+f.getPath());
				return false;
			}
			catch(IOException ex) {
				JOptionPane.showMessageDialog(this,"Error reading from file: "+f.getPath()+"\n\n"+ex.getMessage());
				return false;
			}
			return true;
		}
		return false;
	}

	private boolean promptIfDirty()
	{
		if(!dirty) { return true; }

		String scriptName=getUndecoratedScriptName();

		if(scriptName.length()==0) {
			scriptName=DEFAULT_SCRIPT_NAME;
		}

		String msg='"'+scriptName+'"'+" has been modified.\n"+"Do you want to save your changes?";

		int result=JOptionPane.showOptionDialog(
			this,
			msg,
			"Closing Script",
			JOptionPane.YES_NO_CANCEL_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,  // icon
			DIRTY_OPTS, // Override normal Yes, No, Cancel so reads Save, Don't Save, Cancel
			DIRTY_OPTS[0]
		);

		boolean ok=true;
		// With custom options the dialog returns the chosen index, so Save is 0 (YES_OPTION) and
		// Don't Save is 1 (NO_OPTION); Cancel or closing the dialog falls to default and aborts
		// the caller's action.
		switch(result) {
			case JOptionPane.NO_OPTION:
				break;
			case JOptionPane.YES_OPTION:
				ok=saveScript();
				break;
			default:
				ok=false;
				break;
		}
		return ok;
	}

	public static String readScript(File inFile) throws FileNotFoundException, IOException
	{
		return PodScript.readPodScript(inFile.getAbsolutePath()).getText();
	}
	
	private void refreshScriptName()
	{
		if(showScriptName) {
			String s=getScriptName();
			if(s.length()==0) {
				s=DEFAULT_SCRIPT_NAME;
			}
			setStatusText(s);
			String path=getScriptPath();
			// An empty path leaves whatever tooltip was set before.
			if(path.length()!=0) {
				setStatusToolTipText(path);
			}
		}
	}

	public void removeDocumentListener(DocumentListener l)
	{
		textArea.getDocument().removeDocumentListener(l);
	}

	private void resetScriptInfo(File f)
	{
		dirty=false;
		modifiedVer=false;
		scriptFile=f;

		refreshScriptName();
	}

	/**
	 * setText fires document events that set dirty, so resetScriptInfo(f) has to run afterwards to
	 * clear the flag again.
	 */
	private void resetScriptInfo(File f,String script)
	{
		setErrorText(null);
		setText(script);
		resetScriptInfo(f);
	}

	public boolean saveScript()
	{
		if(scriptFile==null||modifiedVer) { return saveScriptAs(); }
		return saveScript(scriptFile);
	}

	private boolean saveScript(File f)
	{
		try {
			writeScript(f);
			resetScriptInfo(f);
		}
		catch(IOException ex) {
			JOptionPane.showMessageDialog(this,"Error writing to file: "+f.getPath()+"\n\n"+ex.getMessage());
			return false;
		}
		return true;
	}

	public boolean saveScriptAs()
	{
		JFileChooser chooser=getFileChooser();
		
		int opt=chooser.showSaveDialog(this);
		if(opt==JFileChooser.APPROVE_OPTION) {
			File f=chooser.getSelectedFile();
			// The extension is adjusted before writing, so the saved file and the name shown
			// afterwards both carry it.
			f=PodScriptFileFilter.ensurePrimaryExtension(f); // makes sure it has the primary extension
			return saveScript(f);
		}

		return false;
	}

	/**
	 * Accepts the form getScriptPath produces: "/x/a.pod (modified)" becomes file "/x/a.pod" with
	 * modifiedVer set, so the next save asks for a location; dirty is always set because this text
	 * has not been saved from this panel.
	 */
	public void setScript(String script,String path)
	{
		modifiedVer=false;
		File f=null;
		if(path!=null&&path.length()!=0) {
			if(path.endsWith(MODIFIED_SUFFIX)) {
				int ndx=path.lastIndexOf(MODIFIED_SUFFIX);
				path=path.substring(0,ndx);
				modifiedVer=true;
			}
			f=new File(path);
		}
		setText(script);
		scriptFile=f;
		dirty=true;
		refreshScriptName();
	}

	public void setScript(PodScript podScript,String path)
	{
		setScript(podScript.getText(),path);
	}

	public void setScriptNameVisible(boolean visible)
	{
		showScriptName=visible;
		if(visible) {
			refreshScriptName();
		}
		else {
			setStatusText("");
		}
	}

	public void writeScript(File outFile) throws IOException
	{
		// Passes the bare file name along with the absolute path, so the name stored with the
		// script follows the file it is written to.
		PodScript.writePodScript(textArea.getText(), outFile.getName(), outFile.getAbsolutePath());
	}
}
