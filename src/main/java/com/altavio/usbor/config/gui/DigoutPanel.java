/*
 * Detail panel for digital-output parts that supplies only the part-type label.
 */
package com.altavio.usbor.config.gui;

public class DigoutPanel extends PartPanel
{
    protected String getPartTypeDescription() {
        return "Digital Output";
    }
}
