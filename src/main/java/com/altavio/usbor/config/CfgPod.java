/*
 * Holds one pod's servos, digouts and sensors, each kind in a position-ordered list whose 1-based
 * index is copied into each part's id, plus a parallel list in case-insensitive text order for
 * finding duplicate names. Adding a part checks its name or generates one, inserts it, renumbers
 * the parts after it, notifies the owning config of a name change and marks the pod dirty; removal
 * undoes these steps. makeDirty notifies every registered listener and then marks the config
 * dirty. The config also supplies the uniqueness policy and cross-pod name lookups. The pod sums
 * RAM and ROM costs and validates names and parts.
 */
package com.altavio.usbor.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CfgPod {
  /**
   * Position-ordered parts of each kind; a part's index plus one is its id, and add and remove
   * keep the two in step.
   */
  private List digouts = new ArrayList();
  private List servos = new ArrayList();
  private List sensors = new ArrayList();
  /**
   * The same parts in PartNameComp order, so equal names sit side by side for storeNameConflicts;
   * each entry goes in at its binary-search point instead of the list being re-sorted.
   */
  private List digoutsSort = new ArrayList();
  private List sensorsSort = new ArrayList();
  private List servosSort = new ArrayList();
  /**
   * Next number tried for generated names; it resets to 1 when that kind's list is empty and goes
   * up on every add, so adding a named part also advances it.
   */
  private int nextServoAutoNum = 1;
  private int nextDigoutAutoNum = 1;
  private int nextSensorAutoNum = 1;
  private int id;
  private String name;
  /**
   * Change listeners, kept without duplicates; each one gets dataChanged on every makeDirty.
   */
  private ArrayList listeners = new ArrayList();
  private PartNameComp nameComp = new PartNameComp();

  /**
   * Owning configuration; may be null, in which case name notifications, dirty propagation and
   * pod-name conflict checks are skipped.
   */
  CfgConfig config;

  CfgPod(CfgConfig cfg) {
    this(cfg, null);
  }

  CfgPod(CfgConfig cfg, String name) {
    this(cfg, name, 0);
  }

  CfgPod(CfgConfig cfg, String name, int id) {
    this.config = cfg;
    // A null name is stored as the empty string, so toString and name lookups never see null.
    this.name = name==null ? "" : name;
    this.id = id;
  }



  public synchronized void add(CfgPart part) {
    add(part, -1);
  }

  /**
   * Dispatches on the runtime type; a part of none of the three kinds is ignored. An index out of
   * range, such as -1, appends the part at the end.
   */
  public synchronized void add(CfgPart part, int ndx) {
    if(part instanceof CfgServo)
      add((CfgServo)part, ndx);

    else if(part instanceof CfgDigout)
      add((CfgDigout)part, ndx);

    else if(part instanceof CfgSensor)
      add((CfgSensor)part, ndx);

  }


  /**
   * A part that already reports being assigned is rejected before any state changes.
   */
  private void add(CfgSensor sensor, int ndx) throws ConfigException {
    if(sensor.isAssigned())
      throw new ConfigException(
      "Duplicate sensor assignment. Name: " + sensor.getName()
      + " Port: " + sensor.getPort());

    // A blank or whitespace-only name gets the next free generated name; lookups ignore case, so
    // an existing "sensor1" also causes Sensor1 to be skipped.
    if(sensor.getName().trim().length() == 0) {
      if(sensors.isEmpty())
        nextSensorAutoNum = 1;

      String autoName;
      do {
        // Example: on an empty list the counter resets to 1, which gives Sensor1 and leaves the
        // counter at 2.
        autoName = "Sensor" + (nextSensorAutoNum++);
      } while(getSensor(autoName) != null);

      sensor.setName(autoName);
    }
    else {
      // When uniqueness is not enforced, a duplicate name is accepted and later shows up in
      // conflict lists.
      if(isUniquenessEnforced() && getSensor(sensor.getName()) != null)
        throw new ConfigException("Duplicate sensor name: " + sensor.getName());
      else
        ++nextSensorAutoNum;
    }

    final int size = sensors.size();
    if(ndx < 0 || ndx > size)
      ndx = size;
    sensors.add(ndx, sensor);

    // Ids are 1-based. Example: inserting at index 1 into three sensors gives the new one id 2,
    // then the loop renumbers indices 2 and 3 to ids 3 and 4.
    sensor.setPod(this, ndx+1);
    while(++ndx <= size)
      ((CfgSensor)sensors.get(ndx)).setId(ndx+1);

    // Entries are only inserted here and never re-sorted, so their order depends on each part's
    // text at the moment it was added.
    addToSortList(sensorsSort, sensor);

    if(config != null)
      config.notifyNameChanged();

    makeDirty();
  }


  private void add(CfgDigout digout, int ndx) throws ConfigException {
    if(digout.isAssigned())
      throw new ConfigException(
      "Duplicate digout assignment. Name: " + digout.getName()
      + " Port: " + digout.getPort());

    // Same naming, numbering and ordering rules as the sensor add, with the Digout prefix.
    if(digout.getName().trim().length() == 0) {
      if(digouts.isEmpty())
        nextDigoutAutoNum = 1;

      String autoName;
      do {
        autoName = "Digout" + (nextDigoutAutoNum++);
      } while(getDigout(autoName) != null);

      digout.setName(autoName);
    }
    else {
      if(isUniquenessEnforced() && getDigout(digout.getName()) != null)
        throw new ConfigException("Duplicate digout name: " + digout.getName());
      else
        ++nextDigoutAutoNum;
    }

    final int size = digouts.size();
    if(ndx < 0 || ndx > size)
      ndx = size;
    digouts.add(ndx, digout);

    digout.setPod(this, ndx+1);
    while(++ndx <= size)
      ((CfgDigout)digouts.get(ndx)).setId(ndx+1);

    addToSortList(digoutsSort, digout);

    if(config != null)
      config.notifyNameChanged();

    makeDirty();
  }


  private void add(CfgServo servo, int ndx) throws ConfigException {
    if(servo.isAssigned())
      throw new ConfigException(
      "Duplicate servo assignment. Name: " + servo.getName()
      + " Port: " + servo.getPort());

    // Same as the sensor add, with the Servo prefix; here setPod runs before the insertion, which
    // does not change the resulting ids.
    if(servo.getName().trim().length() == 0) {
      if(servos.isEmpty())
        nextServoAutoNum = 1;

      String autoName;
      do {
        autoName = "Servo" + (nextServoAutoNum++);
      } while(getServo(autoName) != null);

      servo.setName(autoName);
    }
    else {
      if(isUniquenessEnforced() && getServo(servo.getName()) != null)
        throw new ConfigException("Duplicate servo name: " + servo.getName());
      else
        ++nextServoAutoNum;
    }

    final int size = servos.size();
    if(ndx < 0 || ndx > size)
      ndx = size;
    servo.setPod(this, ndx+1);
    servos.add(ndx, servo);

    while(++ndx <= size)
      ((CfgServo)servos.get(ndx)).setId(ndx+1);

    addToSortList(servosSort, servo);

    if(config != null)
      config.notifyNameChanged();

    makeDirty();
  }


  public synchronized void addChangeListener(CfgChangeListener l) {
    // Registering the same listener twice has no effect, so it is notified once per change.
    if(listeners.contains(l) == false) {
      listeners.add(l);
    }
  }


  private void addToSortList(List sortList, CfgPart part) {
    // binarySearch needs sortList to be in nameComp order already; a non-negative result means an
    // equal text exists, and the new part goes at that index, next to its duplicates.
    int sndx = Collections.binarySearch(sortList, part, nameComp);

    if(sndx < 0) {
      // item not found, only the insertion point returned
      // -(insertion point + 1)
      sndx = -(sndx+1);
    }
    sortList.add(sndx, part);
  }


  /**
   * Runs only from makeDirty, so listeners are called in registration order on the calling thread
   * while this pod's lock is held.
   */
  private void fireChangeEvent() {
    final int size = listeners.size();
    for(int ii=0; ii < size; ++ii)
      ((CfgChangeListener)listeners.get(ii)).dataChanged(this);
  }


  public synchronized CfgConfig getConfig() {
    return config;
  }


  public synchronized CfgDigout getDigout(String digName) {
    return (CfgDigout)getPart(digouts, digName);
  }


  public synchronized int getDigoutCount() {
    return digouts.size();
  }


  /**
   * Returns every digout whose name equals the argument ignoring case, in position order, or an
   * empty array if there is none.
   */
  public synchronized CfgDigout[] getDigouts(String name) {
    List list = getParts(digouts, name);

    CfgDigout[] arr = new CfgDigout[list.size()];
    return (CfgDigout[])list.toArray(arr);
  }


  public synchronized CfgDigout[] getDigouts() {
    CfgDigout[] dest = new CfgDigout[digouts.size()];
    return (CfgDigout[])digouts.toArray(dest);
  }


  public synchronized int getId() {
    return id;
  }


  public synchronized String getName() {
    return name;
  }


  /**
   * Returns the other pods in the config that share this pod's name, leaving this one out; the
   * array is sized one less than the matches because this pod is expected among them.
   */
  public synchronized CfgPod[] getNameConflicts() {
    if(config == null)
      return new CfgPod[0];

    CfgPod[] matches = config.getPods(getName());

    CfgPod[] conflicts = new CfgPod[matches.length - 1];
    if(conflicts.length > 0) {
      int dupNdx = 0;
      for(int ii=0; ii < matches.length; ++ii)
        if(matches[ii] != this)
          conflicts[dupNdx++] = matches[ii];

      return conflicts;
    }
    else
      return conflicts;
  }


  /**
   * Appends every part whose text matches another part of the same kind, ignoring case, and
   * returns the same list. Sorting first restores the order after renames that happened since
   * insertion.
   */
  List getNameConflicts(List conflicts) {
    Collections.sort(servosSort, nameComp);
    Collections.sort(digoutsSort, nameComp);
    Collections.sort(sensorsSort, nameComp);

    storeNameConflicts(conflicts, servosSort);
    storeNameConflicts(conflicts, digoutsSort);
    storeNameConflicts(conflicts, sensorsSort);

    return conflicts;
  }

  /**
   * Linear scan in position order; returns the first case-insensitive match, or null if there is
   * none, including for a null name.
   */
  private CfgPart getPart(List parts, String name) {
    int size = parts.size();
    for(int ii=0; ii < size; ++ii) {
      CfgPart p = (CfgPart)parts.get(ii);

      if(p.getName().equalsIgnoreCase(name))
        return p;
    }
    return null;
  }


  private List getParts(List parts, String name) {
    ArrayList list = new ArrayList();

    int size = parts.size();
    for(int ii=0; ii < size; ++ii) {
      CfgPart p = (CfgPart)parts.get(ii);

      if(p.getName().equalsIgnoreCase(name))
        list.add(p);
    }
    return list;
  }



  /**
   * RAM estimate: a fixed 3 plus each part's own cost. Example: a pod holding only one quadrature
   * sensor costs 3 + 2 = 5.
   */
  public synchronized int getRamCost() {
    int cost = 3;

    int numSrv = servos.size();
    for(int ii=0; ii < numSrv; ++ii)
      cost += ((CfgServo)servos.get(ii)).getRamCost();

    int numDig = digouts.size();
    for(int ii=0; ii < numDig; ++ii)
      cost += ((CfgDigout)digouts.get(ii)).getRamCost();

    int numSns = sensors.size();
    for(int ii=0; ii < numSns; ++ii)
      cost += ((CfgSensor)sensors.get(ii)).getRamCost();

    return cost;
  }


  /**
   * ROM estimate: a fixed 15, plus 2 for each kind that has at least one part, plus each part's
   * own cost. Example: one quadrature sensor alone gives 15 + 2 + 8 = 25.
   */
  public synchronized int getRomCost() {
    int cost = 15;

    int numSrv = servos.size();
    if(numSrv != 0) cost += 2;
    int numDig = digouts.size();
    if(numDig != 0) cost += 2;
    int numSns = sensors.size();
    if(numSns != 0) cost += 2;

    for(int ii=0; ii < numSrv; ++ii)
      cost += ((CfgServo)servos.get(ii)).getRomCost();

    for(int ii=0; ii < numDig; ++ii)
      cost += ((CfgDigout)digouts.get(ii)).getRomCost();

    for(int ii=0; ii < numSns; ++ii)
      cost += ((CfgSensor)sensors.get(ii)).getRomCost();

    return cost;
  }


  public synchronized CfgSensor getSensor(String snsName) {
    return (CfgSensor)getPart(sensors, snsName);
  }


  public synchronized int getSensorCount() {
    return sensors.size();
  }


  public synchronized CfgSensor[] getSensors(String name) {
    List list = getParts(sensors, name);

    CfgSensor[] arr = new CfgSensor[list.size()];
    return (CfgSensor[])list.toArray(arr);
  }


  public synchronized CfgSensor[] getSensors() {
    CfgSensor[] dest = new CfgSensor[sensors.size()];
    return (CfgSensor[])sensors.toArray(dest);
  }


  public synchronized CfgServo getServo(String srvName) {
    return (CfgServo)getPart(servos, srvName);
  }


  public synchronized int getServoCount() {
    return servos.size();
  }


  public synchronized CfgServo[] getServos(String name) {
    List list = getParts(servos, name);

    CfgServo[] arr = new CfgServo[list.size()];
    return (CfgServo[])list.toArray(arr);
  }


  public synchronized CfgServo[] getServos() {
    CfgServo[] dest = new CfgServo[servos.size()];
    return (CfgServo[])servos.toArray(dest);
  }


  /**
   * True when the config holds more than one pod with this name; unlike getNameConflicts, this
   * method takes no lock.
   */
  public boolean hasNameConflict() {
    if(config == null)
      return false;

    CfgPod[] matches = config.getPods(getName());
    return matches.length > 1;
  }


  /**
   * Takes the policy from the config, so it needs a non-null config.
   */
  public synchronized boolean isUniquenessEnforced() {
    return config.isUniquenessEnforced();
  }


  /**
   * Listeners are notified before the config is marked dirty.
   */
  public synchronized void makeDirty() {
    fireChangeEvent();
    if(config != null)
      config.makeDirty();
  }


  /**
   * A part not held by this pod, or of another kind, is ignored without error.
   */
  public synchronized void remove(CfgPart oldPart) {
    if(oldPart instanceof CfgServo)
      remove((CfgServo)oldPart);

    else if(oldPart instanceof CfgDigout)
      remove((CfgDigout)oldPart);

    else if(oldPart instanceof CfgSensor)
      remove((CfgSensor)oldPart);

  }


  /**
   * Detaches the sensor by setting its pod to null with id 0, then renumbers the parts after it.
   * Example: removing index 1 from four sensors gives the old third and fourth sensors ids 2 and
   * 3.
   */
  private void remove(CfgSensor oldSensor) {
    int ndx = sensors.indexOf(oldSensor);
    if(ndx != -1) {
      sensors.remove(ndx);
      oldSensor.setPod(null, 0);
      while(ndx < sensors.size()) {
        CfgSensor s = (CfgSensor)sensors.get(ndx++);
        s.setId(ndx);
      }

      // Removal here uses equals rather than a binary search, so it works even if the sort list's
      // order has gone stale.
      sensorsSort.remove(oldSensor);

      if(config != null)
        config.notifyNameChanged();

      makeDirty();
    }
  }


  /**
   * Same detach, renumbering and notification steps as the sensor removal.
   */
  private void remove(CfgDigout oldDigout) {
    int ndx = digouts.indexOf(oldDigout);
    if(ndx != -1) {
      digouts.remove(ndx);
      oldDigout.setPod(null, 0);

      while(ndx < digouts.size()) {
        CfgDigout d = (CfgDigout)digouts.get(ndx++);
        d.setId(ndx);
      }

      digoutsSort.remove(oldDigout);

      if(config != null)
        config.notifyNameChanged();

      makeDirty();
    }
  }


  private void remove(CfgServo oldServo) {
    int ndx = servos.indexOf(oldServo);
    if(ndx != -1) {
      servos.remove(ndx);
      oldServo.setPod(null, 0);
      while(ndx < servos.size()) {
        CfgServo s = (CfgServo)servos.get(ndx++);
        s.setId(ndx);
      }

      servosSort.remove(oldServo);

      if(config != null)
        config.notifyNameChanged();

      makeDirty();
    }
  }


  public synchronized void removeChangeListener(CfgChangeListener l) {
    listeners.remove(l);
  }


  /**
   * Callable only from this package; it neither marks the pod dirty nor notifies listeners.
   */
  synchronized void setId(int newId) {
    id = newId;
  }


  /**
   * A null name becomes the empty string, and an unchanged name does nothing. A clash with another
   * pod is rejected only when uniqueness is enforced. Listeners and the config are marked dirty
   * before the config gets the name notification.
   */
  public synchronized void setName(String newName) throws ConfigException {
    if(newName == null)
      newName = "";

    if(newName.equals(name) == false) {
      CfgPod dupPod = config.getPod(newName);
      if(isUniquenessEnforced() && dupPod != null && dupPod != this)
        throw new ConfigException("Duplicate Pod name: " + newName);

      name = newName;
      makeDirty();

      if(config != null)
        config.notifyNameChanged();
    }
  }


  /**
   * Walks a list sorted by text and adds every member of each run of neighbours that are equal
   * ignoring case. Example: A, a, B, C, C, C adds A, a and all three C entries; B is skipped.
   */
  private void storeNameConflicts(List conflicts, List list) {
    CfgPart curr, prev = null;
    boolean dup = false;

    int size = list.size();
    if(size != 0)
      prev = (CfgPart)list.get(0);

    for(int ii=1; ii < size; ++ii) {
      curr = (CfgPart)list.get(ii);
      if(prev.toString().equalsIgnoreCase(curr.toString())) {
        conflicts.add(prev);
        dup = true;
      }
      else {
        if(dup)
          conflicts.add(prev);
        dup = false;
      }

      prev = curr;
    }

    // Adds the final member when the list ends inside a run.
    if(dup)
      conflicts.add(prev);
  }


  public synchronized String toString() {
    return name;
  }


  /**
   * Checks case-insensitive name uniqueness for each kind first, then lets every part validate
   * itself; the first failure throws.
   */
  public synchronized void validateConfig() throws ConfigException {
    validateUniqueNames(servos, "servo");
    validateUniqueNames(digouts, "digout");
    validateUniqueNames(sensors, "sensor");

    validatePartConfigs(servos);
    validatePartConfigs(digouts);
    validatePartConfigs(sensors);
  }

  private void validatePartConfigs(List list) throws ConfigException {
    int size = list.size();
    for(int ii=0; ii < size; ++ii) {
      CfgPart p = (CfgPart)list.get(ii);

      p.validateConfig();  // Servo, Digout, Sensor, or subclass
    }
  }

  /**
   * Compares every pair of parts and throws on the first pair with equal ids.
   */
  private void validateUniqueIds(List list, String partType) throws ConfigException {
    for(int ii=0, size = list.size(); ii < size; ++ii) {
      int id1 = ((CfgPart)list.get(ii)).getId();
      for(int jj=ii+1; jj < size; ++jj) {
        int id2 = ((CfgPart)list.get(jj)).getId();

        if(id1 == id2) {
          StringBuffer sb = new StringBuffer(128)
                           .append("Duplicate ")
                           .append(partType)
                           .append(" ID: ")
                           .append(id1);

          throw new ConfigException(sb.toString());
        }
      }
    }
  }


  /**
   * Compares every pair ignoring case; the message gives the name of the first part in the first
   * duplicate pair found.
   */
  private void validateUniqueNames(List list, String partType) throws ConfigException {
    for(int ii=0, size = list.size(); ii < size; ++ii) {
      String name1 = ((CfgPart)list.get(ii)).getName();
      for(int jj=ii+1; jj < size; ++jj) {
        String name2 = ((CfgPart)list.get(jj)).getName();

        if(name1.equalsIgnoreCase(name2)) {
          StringBuffer sb = new StringBuffer(128)
                           .append("Duplicate ")
                           .append(partType)
                           .append(" name: ")
                           .append(name1);

          throw new ConfigException(sb.toString());
        }
      }
    }
  }


  /**
   * Orders parts by their toString text ignoring case; the same order serves both binary-search
   * insertion and sorting.
   */
  private static class PartNameComp implements Comparator {
    public int compare(Object obj1, Object obj2) {
      return String.CASE_INSENSITIVE_ORDER.compare(
        obj1.toString(), obj2.toString());
    }
  }

}
