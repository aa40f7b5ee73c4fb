/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.altavio.nexus;

class UsborMaintenancePanel$1 { }
