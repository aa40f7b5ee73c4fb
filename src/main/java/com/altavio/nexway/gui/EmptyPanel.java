package com.altavio.nexway.gui;

/**
 * A PodComponent that displays nothing.
 */
public class EmptyPanel extends PodComponent
{
    public EmptyPanel() {
        try {
            jbInit();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * We are no-contribute for splitting.
     * @return 0 always.
     */
    protected int getSplitWeight() {
        // Zero split weight, unlike DigoutPanel's -1 and ErrorPanel's 1.
        return 0;
    }
  
    /**
     * Empty, so this panel adds no children and sets no layout.
     */
    void jbInit() throws Exception {
    }
}
