/*
 * A tree node wrapping a NexusConnection, built with its own NexusDetailPanel and labelled with
 * the connection's rep location.
 */
package com.altavio.nexway.gui;

import com.altavio.nexway.NexusConnection;

class NexusNode extends RbxNode {

   int camListMod = 0;

   int usborListMod = 0;

   NexusNode(NexusConnection theNexus) {
      super(theNexus);
      // The detail-panel key is the connection's text with RbxNode.getNextId() appended.
      String key = theNexus.toString() + RbxNode.getNextId();
      NexusDetailPanel detail = new NexusDetailPanel(theNexus);
      setDetailPanel(key, detail);
   }

   NexusConnection getNexus() {
      return (NexusConnection)getRbxObject();
   }

   public String toString() {
      return getNexus().getRepLocation();
   }
}
