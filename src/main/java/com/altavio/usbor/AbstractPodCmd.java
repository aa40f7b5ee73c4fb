/*
 * Base for commands tied to the PodClerk that issued them and a sequence number; subclasses do the
 * work in doCmd.
 */
package com.altavio.usbor;

import com.altavio.internal.UsborException;

abstract class AbstractPodCmd {
	protected int seq;
	
	protected PodClerk podClerk;

	protected AbstractPodCmd(PodClerk sourceClerk, int seq) {
		podClerk = sourceClerk;
		this.seq = seq;
	}

	abstract void doCmd() throws UsborException, InterruptedException;

	String getRepName() {
		return podClerk.getRepName();
	}

	int getSeq() {
		return seq;
	}
}
