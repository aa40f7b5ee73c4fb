/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.altavio.nexway.gui;

class BasicScriptingPanel$1 {
}
