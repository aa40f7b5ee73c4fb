package com.altavio.nexway.gui;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A text panel that only keeps up to a certain number of lines. New text added that makes the text longer than the
 * line limit results in the old lines at the front getting dropped.
 */
public class RollingTextPanel extends JPanel {

    public final static int DEFAULT_LINE_LIMIT = 1000;

    /**
	 * The runnable that will be used to trim the contents of the text area. We're using SwingUtilities to run these, so
	 * this can be reused.
	 */
    private Runnable delayedTrim;

    /**
	 * The maximum number of lines the display is allowed to show. It defaults to DEFAULT_LINE_LIMIT.
	 */
    private int lineLimit = DEFAULT_LINE_LIMIT;

    private JScrollPane scrollPane;

    private JTextArea textArea = new JTextArea();

    public RollingTextPanel() {
        scrollPane = new JScrollPane();
        jbInit();
    }

    /**
     * Text added here is trimmed at once; the document listener catches text inserted by other
     * routes.
     */
    public void append(String text) {
        textArea.append(text);
        trimToLimit();
    }

    public void clear() {
        Document d = textArea.getDocument();
        try {
            d.remove(0, d.getLength());
        } catch (BadLocationException e) {
        }
    }

    public int getLineLimit() {
        return lineLimit;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    public JTextArea getTextArea() {
        return textArea;
    }

    private void jbInit() {
        delayedTrim = new Runnable() {
            public void run() {
                trimToLimit();
            }
        };
        scrollPane.getViewport().add(textArea, null);
        this.setLayout(new GridLayout(1, 1));
        this.add(scrollPane, null);
        textArea.getDocument().addDocumentListener(new DocumentHandler());
    }

    public void setLineLimit(int newLimit) {
        // At least one line must be kept.
        if (newLimit < 1) {
            throw new IllegalArgumentException("Line limit must be positive: " + newLimit);
        }
        lineLimit = newLimit;
        trimToLimit(); // For lowered limit immediate effect.
    }

    /**
	 * Cut off lines until we get down to the limit.
	 */
    private void trimToLimit() {
        JTextArea ta = textArea;
        // Example: 1005 lines with a limit of 1000 gives overage 5. Text up to the start of line 5
        // (0-based) is cut, which removes lines 0 through 4.
        int overage = ta.getLineCount() - lineLimit; // Past limit.
        if (overage > 0) { // There are more lines than we like.
            try {
                int endpos = ta.getLineStartOffset(overage); // How much to cut.
                ta.replaceRange(null, 0, endpos);
            } catch (BadLocationException ex) {
                throw new RuntimeException("overage offseting failed");
            }
        }
    }

    private class DocumentHandler implements DocumentListener {

        /*
         * Unused callback method.
         */
        public void changedUpdate(DocumentEvent e) {
        }

        public void insertUpdate(DocumentEvent e) {
            // Swing forbids changing a document from inside its own listener notification, so the
            // trim is deferred to the event queue.
            SwingUtilities.invokeLater(delayedTrim);
        }

        /*
         * Unused callback method.
         */
        public void removeUpdate(DocumentEvent e) {
        }

    }

}
