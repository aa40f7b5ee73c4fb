/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.altavio.nexway;

class PodShoppingList$1 {}
