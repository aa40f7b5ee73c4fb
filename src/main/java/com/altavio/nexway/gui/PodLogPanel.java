package com.altavio.nexway.gui;

import com.altavio.nexway.Pod;
import com.altavio.nexway.ScriptingInfo;
import com.altavio.nexway.ServoProperty;
import com.altavio.nexway.event.DigoutEvent;
import com.altavio.nexway.event.DigoutListener;
import com.altavio.nexway.event.PodEventGen;
import com.altavio.nexway.event.ScriptingEvent;
import com.altavio.nexway.event.SensorEvent;
import com.altavio.nexway.event.SensorListener;
import com.altavio.nexway.event.ServoEvent;
import com.altavio.nexway.event.ServoListener;

/**
 * Dockable Java component that logs every event of its pod: servo
 * property, sensor, digout and scripting changes. It is an error log
 * that also logs the other events, with the same Clear Log popup and
 * layout.
 */
public class PodLogPanel extends ErrorPanel
  implements ServoListener, SensorListener, DigoutListener {

  /**
   * Listens to every kind of event of the new pod, and no longer to the old one.
   */
  protected void podChanged(Pod oldPod, Pod newPod) {
    super.podChanged(oldPod, newPod);
    if (oldPod != null) {
      PodEventGen gen = oldPod.getDefaultPodEventGen();
      gen.removeServoListener(this);
      gen.removeSensorListener(this);
      gen.removeDigoutListener(this);
    }
    if (newPod != null) {
      PodEventGen gen = newPod.getDefaultPodEventGen();
      gen.addServoListener(this);
      gen.addSensorListener(this);
      gen.addDigoutListener(this);
    }
  }

  public void servoPropChanged(ServoEvent e) {
    textPanel.append("Servo " + e.getServoId() + " " + ServoProperty.getName(e.getProperty())
      + " = " + e.getPropertyValue() + '\n');
  }

  public void sensorChanged(SensorEvent e) {
    textPanel.append("Sensor " + e.getSensorId() + " = " + e.getSensorValue() + '\n');
  }

  public void digoutChanged(DigoutEvent e) {
    textPanel.append("Digout " + e.getDigoutId() + " = " + e.getDigoutValue() + '\n');
  }

  /**
   * Logs the pod's action and pause changes, and its errors as the error log does.
   */
  public void scriptingInfoChanged(ScriptingEvent e) {
    ScriptingInfo si = e.getScriptingInfo();
    if (si.actionChanged()) {
      textPanel.append("Action " + si.getAction() + '\n');
    }
    if (si.pauseChanged()) {
      textPanel.append(si.getPaused() ? "Paused\n" : "Resumed\n");
    }
    super.scriptingInfoChanged(e);
  }
}
