/*
 * Empty package-private class that declares no fields, constructors or methods.
 */
package com.altavio.usbor.config;

class CfgPod$1 {
}
