package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A participant of a process definition mapped to a user.
 */
@Getter
@AllArgsConstructor
public class MapInfo {

	private String m_sUserName;
	private String m_sPkgId;
	private String m_sProcDefId;
	private String m_sParticipantId;
}
