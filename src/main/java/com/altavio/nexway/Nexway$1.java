/*
 * Declares an empty package-private class that has no members.
 */
package com.altavio.nexway;

class Nexway$1 {}
