/*
 * Declares an empty package-private class that holds no state and defines no behavior.
 */
package com.altavio.nexway.gui;

class PodPanel$1 {
}
