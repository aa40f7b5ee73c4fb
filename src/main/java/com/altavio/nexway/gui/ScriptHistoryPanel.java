package com.altavio.nexway.gui;

import com.altavio.image.RbxImages;
import com.altavio.internal.RbxQueue;
import com.altavio.internal.ui.UiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;

/**
 * Panel for displaying script history. Each added script is kept in a history queue which holds a variable number of
 * entries. The user can navigate forwards and backwards among successive entries by pushing buttons like a simple VCR
 * interface. The display text is not editable.
 * 
 * Use addToHistory (String) to add a new script. Use setLimit(int) or the built-in text field to change the maximum
 * number of entries.
 */
public class ScriptHistoryPanel extends BasicTextPanel {

    private Box boxHistory;

    private JButton btnFirst = new JButton();
    private JButton btnLast = new JButton();
    private JButton btnNext = new JButton();
    private JButton btnPrev = new JButton();

    /**
	 * The maximum number of history items this list will hold.
	 */
    private int historyLimit;

    private JLabel lblCurrRec = new JLabel();
    private JLabel lblHistLimit = new JLabel();
    private JLabel lblOf = new JLabel();
    private JLabel lblTotalRec = new JLabel();

    /**
	 * This is the index of the marked string. It's between 1 and the size of the queue inclusive or zero if the queue
	 * is empty.
	 */
    private int mark = 0;

    private RbxQueue historyStrings = new RbxQueue();

    private JFormattedTextField txtHistLimit;

    public ScriptHistoryPanel() {
        try {
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * Add a new string to the end of the history. If this takes the length past the current limit, a string is dropped
	 * from the other end of the queue.
	 */
    public void addToHistory(String text) {
        // Example, limit 3 with [a,b,c] full. At mark 3, a is dropped and d is added, and the mark
        // stays on the newest entry, reloading d. At mark 2 (b), the mark becomes 1 and still
        // points at b, so no reload is needed. At mark 1 (the dropped a), the mark stays 1 and b
        // is loaded.
        int prevSize = historyStrings.size();
        if (prevSize == historyLimit) {
            historyStrings.dequeue();
        }
        historyStrings.enqueue(text);
        // Checked first so that a viewer on the last entry, or an empty history (0 == 0), follows
        // each new entry.
        if (mark == prevSize) {
            updateMarked(historyStrings.size(), true);
        } else if (prevSize == historyLimit && mark <= 1) {
            updateMarked(1, true);
        } else if (prevSize == historyLimit) {
            updateMarked(mark - 1, false);
        }
        updateTotalRec();
    }

    public int getLimit() {
        // The text field holds the authoritative limit.
        return ((Number) txtHistLimit.getValue()).intValue();
    }

    private void handleBtnFirstPressed() {
        updateMarked(1, true);
    }

    private void handleBtnLastPressed() {
        updateMarked(historyStrings.size(), true);
    }

    private void handleBtnNextPressed() {
        // The range checks make the buttons do nothing at either end.
        if (mark < historyStrings.size()) { // There are nexts.
            updateMarked(mark + 1, true);
        }
    }

    private void handleBtnPrevPressed() {
        if (mark > 1) { // There are prevs.
            updateMarked(mark - 1, true);
        }
    }

    private void handleTxtHistLimitChanged(PropertyChangeEvent e) {
        int newLimit = ((Number) txtHistLimit.getValue()).intValue();
        // Same 1..1000000 range as setLimit().
        if (newLimit > 0 && newLimit <= 1000000) {
            setLimitInternal(newLimit);
        } else {
            // Restoring the old, valid value fires the listener again, and setLimitInternal() then
            // changes nothing.
            txtHistLimit.setValue(e.getOldValue());
        }
        boxHistory.revalidate();
    }

    private void initConfig() {
        textArea.setEditable(false);
        if (!UiUtils.isAquaLaf()) {
            Insets btnInsets = new Insets(2, 2, 2, 2);
            btnFirst.setMargin(btnInsets);
            btnLast.setMargin(btnInsets);
            btnPrev.setMargin(btnInsets);
            btnNext.setMargin(btnInsets);
        }
        btnFirst.setIcon(RbxImages.icnFirstRecord);
        btnLast.setIcon(RbxImages.icnLastRecord);
        btnPrev.setIcon(RbxImages.icnPrevRecord);
        btnNext.setIcon(RbxImages.icnNextRecord);
        lblCurrRec.setText("0");
        lblOf.setText("of");
        lblTotalRec.setText("0");
        lblHistLimit.setText("history limit");

        NumberFormat nf = NumberFormat.getIntegerInstance();
        // Without grouping, large limits show and parse without separators.
        nf.setGroupingUsed(false);
        txtHistLimit = new JFormattedTextField(nf);

    }

    private void initDefaults() {
        setLimit(10);
    }

    private void initHooks() {
        ActionListener navBtnHandler = new ButtonHandler();
        btnFirst.addActionListener(navBtnHandler);
        btnLast.addActionListener(navBtnHandler);
        btnPrev.addActionListener(navBtnHandler);
        btnNext.addActionListener(navBtnHandler);
        txtHistLimit.addPropertyChangeListener("value", new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent e) {
                handleTxtHistLimitChanged(e);
            }

        });

        PopupTriggerRelay ptf = new PopupTriggerRelay(this);
        btnFirst.addMouseListener(ptf);
        btnLast.addMouseListener(ptf);
        btnPrev.addMouseListener(ptf);
        btnNext.addMouseListener(ptf);
        txtHistLimit.addMouseListener(ptf);
    }

    private void initLayout() {

        // The width bounds keep the field from taking the box's spare width; the glue takes it
        // instead.
        txtHistLimit.setMinimumSize(new Dimension(25, 0));
        txtHistLimit.setMaximumSize(new Dimension(50, Short.MAX_VALUE));
        Dimension gap = new Dimension(5, 0);

        // Make the box.

        boxHistory = Box.createHorizontalBox();
        boxHistory.add(btnFirst);
        boxHistory.add(btnPrev);
        boxHistory.add(Box.createRigidArea(gap));
        boxHistory.add(lblCurrRec);
        boxHistory.add(Box.createRigidArea(gap));
        boxHistory.add(lblOf);
        boxHistory.add(Box.createRigidArea(gap));
        boxHistory.add(lblTotalRec);
        boxHistory.add(Box.createRigidArea(gap));
        boxHistory.add(btnNext);
        boxHistory.add(btnLast);
        boxHistory.add(Box.createHorizontalGlue());
        boxHistory.add(Box.createRigidArea(gap));
        boxHistory.add(lblHistLimit);
        boxHistory.add(Box.createRigidArea(gap));
        boxHistory.add(txtHistLimit);
        boxHistory.setBorder(BorderFactory.createCompoundBorder(UiUtils.createThinBevelBorder(), BorderFactory
            .createEmptyBorder(1, 2, 0, 0)));

        // Arrange. Move the scroll pane into a new panel with the history box
        // below it, and add that panel to the center.

        remove(scrollPane);
        JPanel jp = new JPanel(new BorderLayout());
        jp.add(scrollPane, BorderLayout.CENTER);
        jp.add(boxHistory, BorderLayout.SOUTH);
        add(jp, BorderLayout.CENTER);
    }

    private void jbInit() throws Exception {
        initConfig();
        initLayout();
        // Hooks come before the defaults so that setLimit(10) reaches the value listener and sets
        // historyLimit. Until then, historyLimit is 0.
        initHooks();
        initDefaults();
    }

    public void setLimit(int newLimit) {
        if (newLimit > 0 && newLimit <= 1000000) {
            // Sets the field only; the "value" listener then calls setLimitInternal().
            txtHistLimit.setValue(new java.lang.Integer(newLimit));
        } else {
            throw new IllegalArgumentException("Invalid limit: " + newLimit);
        }
    }

    /**
	 * Set the limit without making sure that a valid value has been provided. This is called as a result of the text
	 * field changing.
	 * 
	 * Change the maximum number of entries. If the new limit is less than the current queue size, then the the shortfall
	 * number of items are dropped from the front of the queue (first iterated). If the queue mark is among the dropped
	 * objects, set the mark to the first, otherwise, decrement the mark by the number dropped from the queue.
	 */
    private void setLimitInternal(int newLimit) {
        // Example: 8 entries cut to a limit of 5 gives overage 3. Mark 2 was dropped, so it goes
        // to 1 and reloads. Mark 6 becomes 3, the same string, so no reload is needed.
        int overage = historyStrings.size() - newLimit;
        if (overage > 0) {
            while (historyStrings.size() > newLimit) {
                historyStrings.dequeue();
            }
            if (mark <= overage) {
                updateMarked(1, true);
            } else {
                updateMarked(mark - overage, false);
            }
            updateTotalRec();
        }
        // Stored after trimming, so addToHistory() sees a queue no larger than the limit.
        historyLimit = newLimit;
    }

    /**
	 * Set the mark to the given VCR-like offset. Does nothing if the history is empty. If reloadString is true, the
	 * marked string is loaded into the viewer, keeping the previously visible line where possible.
	 * @param newMark the new mark; this private method is called with valid values only.
	 */
    private void updateMarked(int newMark, boolean reloadString) {
        // An empty history leaves the mark and the labels as they are.
        if (historyStrings.isEmpty()) {
            return;
        }
        if (reloadString) {
            // Get the actual position in the view's coordinates.
            int prevLine;
            try {
                Point prevViewpt = scrollPane.getViewport().getViewPosition();
                int prevPos = textArea.viewToModel(prevViewpt);
                prevLine = textArea.getLineOfOffset(prevPos);
            } catch (BadLocationException ex) {
                prevLine = 0;
            }
            // Change the contents of the viewer while tracking position.
            String s = (String) historyStrings.get(newMark - 1);
            setText(s);
            int newPos;
            try {
                // If the new text has fewer lines, the caret goes to the start instead.
                newPos = textArea.getLineStartOffset(prevLine);
            } catch (BadLocationException ex) {
                newPos = 0;
            }
            setCaretPosition(newPos);
        }
        // Change the text fields.
        lblCurrRec.setText(String.valueOf(newMark));
        mark = newMark;
    }

    private void updateTotalRec() {
        lblTotalRec.setText(String.valueOf(historyStrings.size()));
    }

    private class ButtonHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            JButton btn = (JButton) e.getSource();
            if (btn == btnFirst) {
                handleBtnFirstPressed();
            } else if (btn == btnLast) {
                handleBtnLastPressed();
            } else if (btn == btnPrev) {
                handleBtnPrevPressed();
            } else if (btn == btnNext) {
                handleBtnNextPressed();
            }
        }
    }

}
