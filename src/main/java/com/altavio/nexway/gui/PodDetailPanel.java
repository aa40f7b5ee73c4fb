/*
 * Builds a titled detail panel of four labelled rows for one pod, filled once in the constructor
 * from the pod's id and its servo, digout and sensor counts. Exceptions thrown while the rows are
 * added are printed, not passed on, and refresh leaves the labels as they are.
 */
package com.altavio.nexway.gui;

import com.altavio.nexway.Pod;

import javax.swing.JLabel;

/**
 * Displays detailed information about a certain pod. Shows
 * the pod ID and the number of servos, digouts and sensors.
 * 
 */
public class PodDetailPanel extends RbxDetailPanel {
    private final Pod pod;
    JLabel lblPodId = new JLabel() ;
    JLabel lblServoCount = new JLabel();
    JLabel lblDigoutCount = new JLabel();
    JLabel lblSensorCount = new JLabel();
    
    public PodDetailPanel() {
        this(null);
    }
    
    public PodDetailPanel(Pod thePod) {
        pod = thePod;
        
        try {
            jbInit();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        
        // With a null pod, as from the no-argument constructor, the four labels keep their empty
        // text.
        if(thePod!=null) {
            lblPodId.setText(String.valueOf(thePod.getId()));
            lblServoCount.setText(String.valueOf(thePod.getServoCount()));
            lblDigoutCount.setText(String.valueOf(thePod.getDigoutCount()));
            lblSensorCount.setText(String.valueOf(thePod.getSensorCount()));
        }
    }
    
    private void jbInit() throws Exception {
        setTitle("Pod Detail");
        addDetailItem("Pod ID:", lblPodId);
        addDetailItem("Servo Count:", lblServoCount);
        addDetailItem("Digout Count:", lblDigoutCount);
        addDetailItem("Sensor Count:", lblSensorCount);
        
        finishDetailItems();

    }
    
    public void refresh() {}
}
