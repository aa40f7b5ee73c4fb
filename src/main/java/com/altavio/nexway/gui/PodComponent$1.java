/*
 * Declares an empty package-private class with no members.
 */
package com.altavio.nexway.gui;

class PodComponent$1 {
}
