/*
 * Undo contract for text components: edit listeners, undo, undo availability and a history limit.
 */
package com.altavio.nexway.gui;

import javax.swing.event.UndoableEditListener;

public interface Undoable {
	
	public void addUndoableEditListener(UndoableEditListener l);
	
	public boolean canUndo();
	
	public void removeUndoableEditListener(UndoableEditListener l);
	
	public void setUndoLimit(int l);
	
	public void undo();
	
}
