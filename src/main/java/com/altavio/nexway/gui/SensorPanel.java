/*
 * Shows a pod's live sensor values as a grid with a bold id label and a value label for each
 * sensor, with at most ten sensors visible at once and rotate buttons that change which sensor
 * comes first, wrapping around. When the pod changes, the panel moves its sensor listener to the
 * new pod and rebuilds its labels through refreshSensorConfig, createSensorLabels and
 * layoutSensorTable; sensorChanged then rewrites one value label per event. Orientation switches
 * between a row layout and a column layout and can be set from the popup menu. The layout
 * persistence delegate records orientation and first sensor id only when they differ from a fresh
 * instance.
 */
package com.altavio.nexway.gui;

import com.altavio.image.RbxImages;
import com.altavio.internal.ui.RbxLabel;
import com.altavio.internal.ui.UiUtils;
import com.altavio.nexway.Pod;
import com.altavio.nexway.Sensor;
import com.altavio.nexway.event.SensorEvent;
import com.altavio.nexway.event.SensorListener;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Encoder;
import java.beans.PersistenceDelegate;
import java.beans.Statement;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class SensorPanel extends PodComponent implements SensorListener {

	/**
	 * Adds this panel's orientation and first sensor id to the statements its base delegate writes
	 * when the layout is encoded.
	 */
	private static class SensorPanelLayoutDelegate extends
			PodComponentLayoutDelegate {

		@Override
		protected void initialize(Class type, Object oldInstance,
				Object newInstance, Encoder out) {

			super.initialize(type, oldInstance, newInstance, out);

			SensorPanel oldSp=(SensorPanel)oldInstance;
			SensorPanel newSp=(SensorPanel)newInstance;

			boolean oldOrien=oldSp.getOrientation();
    		if(oldOrien!=newSp.getOrientation()) {
    			out.writeStatement(new Statement(oldInstance,"setOrientation",new Object[]{new Boolean(oldOrien)}));
    		}
    		// Reads the raw field rather than the clamped getter, so an out-of-range value is
    		// stored as it is.
    		int oldFirst=oldSp.firstSensorId;
    		if(oldFirst!=newSp.firstSensorId) {
    			out.writeStatement(new Statement(oldInstance,"setFirstSensorId",new Object[]{new Integer(oldFirst)}));
    		}
		}
	}

	private class ButtonHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e) {
			JButton btn=(JButton)e.getSource();

			if(btn==btnLeft) {
				rotateSensors(false);
			}
			else if(btn==btnRight){
				rotateSensors(true);
			}
		}
	}

	/**
	 * Puts an Orientation submenu with two grouped radio items ahead of the base popup's items.
	 */
	private class SensorPopup extends PodComponentPopup {
		
		private JRadioButtonMenuItem rbHorizontal;
		private JRadioButtonMenuItem rbVertical;
		private JMenu subOrientation=new JMenu("Orientation");

		SensorPopup(SensorPanel thePanel) {
			super(thePanel);
			rbHorizontal=new JRadioButtonMenuItem("Horizontal");
			rbVertical=new JRadioButtonMenuItem("Vertical");
			jbInit();
		}

		private void initConfig() {
			subOrientation.setMnemonic('O');
			rbHorizontal.setMnemonic('H');
			rbVertical.setMnemonic('V');

			ButtonGroup group=new ButtonGroup();

			group.add(rbHorizontal);
			group.add(rbVertical);
		}

		private void initDefaults() {
			// Matches the panel's default horiz value of true.
			rbHorizontal.setSelected(true);
		}

		private void initHooks() {

			ActionListener orienHandler=new OrientationHandler();

			rbHorizontal.addActionListener(orienHandler);
			rbVertical.addActionListener(orienHandler);
		}

		private void initLayout() {
			subOrientation.add(rbHorizontal);
			subOrientation.add(rbVertical);
			
			addBeforeSplitItem(subOrientation);
			addBeforeSplitItem(new JPopupMenu.Separator());
		}

		private void jbInit() {
			initConfig();
			initLayout();
			initHooks();
			initDefaults();
		}

		/**
		 * Called from setOrientation so the radio items follow orientation changes made outside
		 * the menu, such as a restored layout.
		 */
		public void reflectOrientation(boolean horizontal) {
			rbHorizontal.setSelected(horizontal);
			rbVertical.setSelected(!horizontal);
		}

		private class OrientationHandler implements ActionListener {

			public void actionPerformed(ActionEvent e) {
				// Any source other than the horizontal item selects vertical.
				boolean horiz=e.getSource()==rbHorizontal;
				SensorPanel.this.setOrientation(horiz);
			}
		}
	}

	private JLabel lblPanelType=new JLabel();
	private JPanel pnlSensors=new JPanel();

	private Box boxRotateButtons=Box.createHorizontalBox();
	private JButton btnLeft=new JButton();
	private JButton btnRight=new JButton();

	/**
	 * Indexed by sensor id minus one; empty until a pod supplies its sensor count.
	 */
	private RbxLabel[] snsLblTbl=new RbxLabel[0];

	private boolean horiz=true;

	/**
	 * May hold an id outside the current range; getFirstSensorId clamps it when read.
	 */
	private int firstSensorId=1;

    public SensorPanel() {
        try {
            jbInit();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private void createSensorLabels()
    {
    	int numSns=snsLblTbl.length;

    	for(int ii=0;ii<numSns;ii++) {
    		Sensor s=null;
	    	// Without a pod, labels start as "???" until the first sensor event arrives.
	    	if(isPodAvailable()) {
	    		s=getPod().getSensor(ii+1);
	    	}
	    	String initialVal="???";
	    	if(s!=null) {
	    		initialVal=String.valueOf(s.getValue());
	    	}

	    	RbxLabel lbl=newRbxLabel(initialVal);
			lbl.guessBiggestString("88888");

	    	snsLblTbl[ii]=lbl;
    	}
    }

    public int getFirstSensorId()
    {
    	int sensorId=firstSensorId;
    	// Out-of-range ids fall back to 1, for example 12 with eight sensors; with no sensors the
    	// result is always 1.
    	if(sensorId<1||sensorId>snsLblTbl.length) {
    		sensorId=1;
    	}
    	return sensorId;
    }

    public PersistenceDelegate getLayoutDelegate()
    {
    	return new SensorPanelLayoutDelegate();
    }

    public boolean getOrientation()
    {
    	return horiz;
    }

	protected int getSplitWeight()
	{
		return-1;
	}

    private void initConfig()
    {
    	lblPanelType.setText("Sensors");
    	lblPanelType.setHorizontalAlignment(JLabel.CENTER);
    	lblPanelType.setFont(lblPanelType.getFont().deriveFont(Font.ITALIC));

    	btnLeft.setIcon(RbxImages.icnPrevRecord);
    	btnRight.setIcon(RbxImages.icnNextRecord);

    	btnLeft.setToolTipText("Rotate Sensors Left");
    	btnRight.setToolTipText("Rotate Sensors Right");
    	
    	setPopupMenu(new SensorPopup(this));
    }

    private void initDefaults()
    {
    	layoutSensorTable();
    }

    private void initHooks()
    {
		ActionListener rotateBtnAdapter=new ButtonHandler();

		btnLeft.addActionListener(rotateBtnAdapter);
		btnRight.addActionListener(rotateBtnAdapter);
		
		// Lets the popup menu also open from the rotate buttons, which would otherwise take the
		// mouse events.
		listenForPopupTrigger(btnLeft);
		listenForPopupTrigger(btnRight);
    }

    private void initLayout()
    {
		if(!UiUtils.isAquaLaf()) {
			btnLeft.setMargin(new Insets(2,2,2,2));
			btnRight.setMargin(new Insets(2,2,2,2));
		}

    	boxRotateButtons.add(btnLeft);
    	boxRotateButtons.add(btnRight);

    	pnlSensors.setLayout(new GridBagLayout());

        setLayout(new GridBagLayout());

		GridBagConstraints gbc=new GridBagConstraints();

		gbc.insets=new Insets(0,4,0,4);
		gbc.anchor=GridBagConstraints.CENTER;
		gbc.gridy=GridBagConstraints.RELATIVE;
		gbc.gridx=0;

		add(lblPanelType,gbc);
		add(pnlSensors,gbc);

		gbc.insets=new Insets(0,0,0,0);
		gbc.gridwidth=2;
		gbc.weightx=1;
		gbc.weighty=1;

		// The glue row takes all extra space, so the title and sensor grid keep their preferred
		// size.
		add(Box.createGlue(),gbc);
    }

    private void jbInit() throws Exception
    {
    	initConfig();
    	initLayout();
		initHooks();
		initDefaults();
    }

    private void layoutSensorTable()
    {
    	int numSns=snsLblTbl.length;

    	notifySizeWillChange();

		boolean needButtons=true;

		// Removes everything except the rotate buttons, which stay in place and are only added
		// when missing.
		Component[] comps=pnlSensors.getComponents();
		for(int ii=0;ii<comps.length;ii++) {
			Component c=comps[ii];
			if(c==boxRotateButtons) {
				needButtons=false;
			}
			else {
				pnlSensors.remove(c);
			}
		}

		final int maxDisplay=10;
		
		// For example, with 14 sensors and first id 12, ten sensors are shown in the order 12, 13,
		// 14, 1 through 7.
		int numVisSensors=Math.min(numSns,maxDisplay);

		GridBagConstraints gbc=new GridBagConstraints();

		gbc.gridx=0;
		gbc.gridy=0;
		gbc.anchor=GridBagConstraints.LINE_END;

		if(needButtons) {
			pnlSensors.add(boxRotateButtons,gbc);
		}

		Pod pod=getPod();

		// Horizontal layout: id headers go in row 0 from column 1 on, to the right of the buttons
		// in column 0.
		if(horiz) {
			int snsId=getFirstSensorId();
			for(int jj=0;jj<numVisSensors;jj++) {
				gbc.gridx++;

				RbxLabel lbl=newRbxLabel(String.valueOf(snsId),true);
				String tt;
				if(pod!=null) {
					tt=pod.getSensor(snsId).getPort()+" : "+"Phy Port";
				}
				else {
					tt="";
				}
				lbl.setToolTipText(tt);

				pnlSensors.add(lbl,gbc);

				// Wraps past the last sensor back to id 1.
				if(++snsId>numSns) {
					snsId=1;
				}
			}
		}

		// Value labels go in row 1, below their id headers.
		gbc.gridy=1;
		
		// Widen the area occupied by these labels:
		gbc.ipadx=10;
		
		gbc.anchor=GridBagConstraints.LINE_END;

		if(horiz) {

			gbc.gridx=1; // starts at 1 to make room for the rotate buttons on left.
			
			int snsId=getFirstSensorId();
			for(int ii=0;ii<numVisSensors;ii++) {
				pnlSensors.add(snsLblTbl[snsId-1],gbc);
				if(++snsId>numSns) {
					snsId=1;
				}

				gbc.gridx++;
			}
		}
		else {

			// Vertical layout: each sensor takes one row starting at row 0, with its id in column
			// 0 and its value in column 1.
			int snsId=getFirstSensorId();
			for(int ii=0;ii<numVisSensors;ii++) {
				
				gbc.gridx=0;
				
				RbxLabel lbl=newRbxLabel(String.valueOf(snsId),true);
				String tt;
				if(pod!=null) {
					tt=pod.getSensor(snsId).getPort()+" : "+"Phy Port";
				}
				else {
					tt="";
				}
				lbl.setToolTipText(tt);
				pnlSensors.add(lbl,gbc);

				gbc.gridx=1;

				pnlSensors.add(snsLblTbl[snsId-1],gbc);
				if(++snsId>numSns) {
					snsId=1;
				}

				gbc.gridy++;
			}
		}

    	// The title tooltip lists the ports of all sensors, not only the visible ones, for example
    	// "p1, p2 : Phy Ports".
    	StringBuffer sb=new StringBuffer();
    	if(pod!=null) {
    		for(int snsId=1;snsId<=numSns;snsId++) {
    			if(snsId!=1) {
    				sb.append(", ");
    			}
    			sb.append(pod.getSensor(snsId).getPort());
    		}
			if(numSns!=0) {
				sb.append(" : Phy Ports");
			}
    	}
    	lblPanelType.setToolTipText(sb.toString());

		pnlSensors.revalidate();
		pnlSensors.repaint();
    }

    private RbxLabel newRbxLabel(String initialText,boolean bold)
    {
    	RbxLabel lbl=new RbxLabel(initialText);
		lbl.setHorizontalAlignment(JLabel.TRAILING);
		if(bold) {
			lbl.setFont(lbl.getFont().deriveFont(Font.BOLD));
		}
		return lbl;
    }
    
    private RbxLabel newRbxLabel(String initialText)
    {
    	return newRbxLabel(initialText,false);
    }
    
	protected void podChanged(Pod oldPod,Pod newPod)
	{
		// Moves the listener so this panel only gets events from its current pod; a null new pod
		// leaves the existing labels showing.
		if(oldPod!=null) {
	        oldPod.getDefaultPodEventGen().removeSensorListener(this);
		}

		if(newPod!=null) {
	        newPod.getDefaultPodEventGen().addSensorListener(this);
			refreshSensorConfig();
		}
	}

	private void refreshSensorConfig()
	{
		if(!isPodAvailable()) { return; }

		notifySizeWillChange();

    	Pod pod=getPod();
    	
    	int numSns=pod.getSensorCount();
    	// Fresh labels replace the old ones, so the label count always matches the pod's sensor
    	// count.
    	snsLblTbl=new RbxLabel[numSns];
    	createSensorLabels();

    	layoutSensorTable();
	}

	private void rotateSensors(boolean right)
	{
		int numSns=snsLblTbl.length;
		
		// Right moves the first id down and left moves it up, each wrapping around; for example,
		// with eight sensors, rotating right from 1 gives 0, which wraps to 8.
		int newFirst=getFirstSensorId()+((right)?-1:1);
		
		if(newFirst<1) {
			newFirst=numSns;
		}
		else {
			if(newFirst>numSns) {
				newFirst=1;
			}
		}

		setFirstSensorId(newFirst);
	}

	public void sensorChanged(SensorEvent e)
	{
		// Sensor ids are 1-based, so id 3 updates entry 2.
		RbxLabel lbl=snsLblTbl[e.getSensorId()-1];
		if(lbl!=null) {
			lbl.setText(String.valueOf(e.getSensorValue()));
		}
	}
	
    public void setFirstSensorId(int sensorId)
    {
    	// No range check here; layoutSensorTable reads the id through getFirstSensorId, which
    	// clamps it.
    	this.firstSensorId=sensorId;
    	layoutSensorTable();
    }

    public void setOrientation(boolean horizontal)
    {
    	// Does nothing if the orientation is unchanged, so no relayout or size notice is sent.
    	if(horiz!=horizontal) {

    		notifySizeWillChange();

    		horiz=horizontal;

    		String rotate="Rotate Sensors ";
    		
    		if(horizontal) {
    			btnLeft.setIcon(RbxImages.icnPrevRecord);
    			btnRight.setIcon(RbxImages.icnNextRecord);
    			btnLeft.setToolTipText(rotate+"Left");
    			btnRight.setToolTipText(rotate+"Right");
    		}
    		else {
    			btnLeft.setIcon(RbxImages.icnUpRecord);
    			btnRight.setIcon(RbxImages.icnDownRecord);
    			btnLeft.setToolTipText(rotate+"Up");
    			btnRight.setToolTipText(rotate+"Down");
    		}

    		layoutSensorTable();

    		PodComponentPopup popup=getPopupMenu();
    		if(popup instanceof SensorPopup) {
				((SensorPopup)popup).reflectOrientation(horizontal);
    		}

			pnlSensors.revalidate();
			pnlSensors.repaint();

			notifyPodPanelLayoutChanged();
    	}
    }
}
