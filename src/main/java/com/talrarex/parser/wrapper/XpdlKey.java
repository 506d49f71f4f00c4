package com.talrarex.parser.wrapper;

import lombok.Getter;

/**
 * The translation key of an XPDL element: its package, process and participant ids joined with
 * dots.
 */
@Getter
public class XpdlKey {

	private final String key;

	private XpdlKey(String key) {
		this.key = key;
	}

	public static XpdlKey forPackage(String packageId) {
		return new XpdlKey(packageId);
	}

	public XpdlKey forProcess(String processDefId) {
		return new XpdlKey(key + "." + processDefId);
	}

	public XpdlKey forParticipant(String participantId) {
		return new XpdlKey(key + "." + participantId);
	}
}
