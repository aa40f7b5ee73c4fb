/*
 * Declares an empty package-private class with no members.
 */
package com.altavio.nexway.event;

class PodEventGen$1 {}
