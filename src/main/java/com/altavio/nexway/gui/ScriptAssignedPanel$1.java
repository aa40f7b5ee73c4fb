package com.altavio.nexway.gui;

/**
 * An empty package-private class with no fields or methods.
 */
class ScriptAssignedPanel$1 {
}
