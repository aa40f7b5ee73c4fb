/*
 * Menu item that stores a look-and-feel class name string, with a plain getter and setter.
 */
package com.altavio.internal.ui;

import javax.swing.JMenuItem;

public class LnfMenuItem extends JMenuItem {
   private String lnfClassName;

   public String getLnfClassName() {
      return lnfClassName;
   }

   public void setLnfClassName(String className) {
      lnfClassName = className;
   }
}
