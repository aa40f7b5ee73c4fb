/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.altavio.internal.ui;

class AppleHelper$1 {
}
