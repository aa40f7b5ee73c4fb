package com.altavio.nexway.gui;

import javax.swing.JTextArea;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.UndoManager;

/**
 * A JTextArea that keeps track of its undoable edits. The number of edits kept
 * can be set with {@link #setUndoLimit}.
 * 
 */
@SuppressWarnings("serial")
public class UndoableTextArea
		extends JTextArea
		implements Undoable, UndoableEditListener {
	
	/**
	 * While true, document edits are not recorded and cannot be undone.
	 */
	private boolean		ignoreEdits	= false;
	
	private UndoManager	undoMgr		= new UndoManager();
	
	public UndoableTextArea() {
		super();
		getDocument().addUndoableEditListener(this);
	}
	
	@Override
	public void addUndoableEditListener(UndoableEditListener l) {
		// Extra listeners go to the document, not to this area's undo manager.
		getDocument().addUndoableEditListener(l);
	}
	
	public boolean canUndo() {
		return undoMgr.canUndo();
	}
	
	@Override
	public void removeUndoableEditListener(UndoableEditListener l) {
		getDocument().removeUndoableEditListener(l);
	}
	
	public void setIgnoreUndoableEdits(boolean ignore) {
		ignoreEdits = ignore;
	}
	
	@Override
	public void setText(String text) {
		super.setText(text);
		// Discards every recorded edit, including those from this replacement, so undo never goes
		// back past setText.
		undoMgr.discardAllEdits();
		
	}
	
	/**
	 * Set maximal number of actions that are saved for undo.
	 */
	public void setUndoLimit(int l) {
		undoMgr.setLimit(l);
	}
	
	public void undo() {
		undoMgr.undo();
	}
	
	@Override
	public void undoableEditHappened(UndoableEditEvent e) {
		if (!ignoreEdits) {
			undoMgr.addEdit(e.getEdit());
		}
	}
}
