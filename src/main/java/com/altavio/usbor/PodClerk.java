package com.altavio.usbor;

import com.altavio.internal.NotNowException;
import com.altavio.internal.RbxSyncQueue;
import com.altavio.internal.UsborException;
import com.altavio.internal.xml.XmlMsgBuilder;

/**
 * This class and the {@link UsborRep} class are both callback receptacles for the
 * USBOR {@link Pod} class: Instances of this class are registered with the USBOR
 * <code>Pod</code> and pass the messages generated for them on to the owning
 * <code>UsborRep</code> via its <code>cry</code> methods.
 *
 */

class PodClerk {

  /**
   * Set once in the constructor; every pod call this clerk makes goes through this pod.
   */
  private final Pod pod;

  private final UsborRep usborRep;

  /**
   * The name of the rep this clerk works for.
   */
  private final String repName;


  /**
   * This is the name of this <code>PodClerk</code> instance. It is built in the
   * constructor, and consists of the following:
   * <code>"Pod {id} Clerk for {repName} @ {nexwayLoc}"</code>
   */
  private final String name;

  /**
   * Set when the command queue has been flushed; while it is set, new commands
   * are refused until the flush is acknowledged.
   */
  private boolean dumping;

  /**
   * Queue of USBOR Pod commands waiting to be handed to the USBOR Pod.
   */
  private final RbxSyncQueue podCmds = new RbxSyncQueue();

  /**
   * Create an instance of this class.
   *
   * @param parentRep The <code>UsborRep</code> associated with this {@link PodClerk}.
   * @param thePod The USBOR RBX Pod for this <code>PodClerk</code>.
   * @param repName The name of the rep.
   * @param nexwayLoc Our Nexway(tm) location.
   */
  PodClerk (UsborRep parentRep, Pod thePod, String repName, String nexwayLoc) {
    dumping = false;

    usborRep = parentRep;
    pod = thePod;
    this.repName = repName;

    // For a pod with id 3, rep "arm" and location "lab" this gives "Pod 3 Clerk for arm @ lab".
    name =
        "Pod "
          + pod.getId()
          + " Clerk for "
          + repName
          + " @ "
          + nexwayLoc;
  }

  /**
   * Clears the flag set by cryAndFlush, so addPodCmd accepts commands again.
   */
  void ackFlush () {
    synchronized (podCmds) {
      dumping = false;
    }
  }

  /**
   * Queues a command and notifies the pod that a new command is available.
   *
   * @param cmd
   * @throws UsborException
   * @throws NotNowException The queue is being flushed.
   */
  private void addPodCmd (AbstractPodCmd cmd)
    throws UsborException, NotNowException {

    // The dumping check and the enqueue share one lock with cryAndFlush, so a flush cannot slip in
    // between them and leave a command queued after the clear.
    synchronized (podCmds) {
      if (dumping) {
        throw new NotNowException();
      }

      podCmds.enqueue(cmd);
    }

    // Called after the lock is released, and only once the command is already in the queue.
    pod.notifyNewCmdAvail();
    return;
  }

  void assignMainScript (int cryId, String scriptName, String scriptText)
    throws UsborException, NotNowException {

    // Throws NotNowException while a flush is waiting for ackFlush.
    addPodCmd(pod.newAssignMainScriptCmd(this, cryId, scriptName, scriptText));
  }

  void cry (byte[] bytes) {
    usborRep.cry(bytes);
  }

  void cryAndFlush (XmlMsgBuilder msgBuilder) {
    // Refuses new commands and drops queued ones in one locked step; this stays in force until
    // ackFlush is called.
    synchronized (podCmds) {
      dumping = true;
      podCmds.clear();
    }
    // Notify parent rep
    usborRep.cry(msgBuilder);
  }

  byte[] encodeUtf8 (XmlMsgBuilder msgBuilder) {
    return usborRep.encodeUtf8(msgBuilder);
  }

  /**
   * Unregisters this clerk from the pod if it is collected without shutdown.
   */
  public void finalize () {
    shutdown();
  }

  String getName () {
    return name;
  }

  AbstractPodCmd getNextPodCmd () {
    return (AbstractPodCmd) podCmds.dequeue();
  }

  int getNumPodCmds () {
    return podCmds.size();
  }

  Pod getPod () {
    return pod;
  }

  String getRepName () {
    return repName;
  }

  /**
   * Always returns true.
   */
  boolean isAlive () {
    return true;
  }

  void pauseDevicePod ()
    throws UsborException, InterruptedException {

    pod.pauseDevicePod();
  }

  void powerServos (boolean powerOn)
    throws UsborException, InterruptedException {

    pod.powerServos(powerOn);
  }

  void refreshPod ()
    throws UsborException, InterruptedException {

    pod.refresh();
  }

  void runMainLines (int cryId, int firstLine, int lastLine)
    throws UsborException, NotNowException {

    addPodCmd(pod.newRunMainLinesCmd(this, cryId, firstLine, lastLine));
  }

  void runMainMacro (int cryId, String macroName, int numTimes)
    throws UsborException, NotNowException {

    addPodCmd(pod.newRunMainMacroCmd(this, cryId, macroName, numTimes));
  }

  void runQuickScript (int cryId, String scriptName, String scriptText)
    throws UsborException, NotNowException {

    addPodCmd(pod.newRunQuickScript(this, cryId, scriptName, scriptText));
  }

  void runTeachCmd (String cmdString)
    throws UsborException, InterruptedException {

    pod.runTeachCmd(cmdString);
  }

  void shutdown () {
    // Registration is locked on this object, a separate lock from the command queue's.
    synchronized (this) {
      pod.unregisterClerk(this);
    }
  }

  void startup () {
    synchronized (this) {
      pod.registerClerk(this);
    }
  }

  void stopPodCmd ()
    throws UsborException, InterruptedException {

    pod.stopPodCmd(repName);
  }

  public String toString () {
    return name;
  }

  void unpauseDevicePod ()
    throws UsborException, InterruptedException {

    pod.unpauseDevicePod();
  }

}
