package com.talrarex.util;

import com.talrarex.i18n.I18N;

import java.util.ArrayList;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Decides whether the result table may be exported: an empty result has nothing to export.
 */
@AllArgsConstructor
public class DisplaytagExportController {

	private I18N messages;

	public DisplaytagExportControlResult control(ArrayList<AdvanceSearchResult> results) {
		boolean success = results != null && !results.isEmpty();
		return new DisplaytagExportControlResult(success, success ? null : messages.getString("Brak_danych_do_eksportu"));
	}

	@Getter
	@AllArgsConstructor
	public static class DisplaytagExportControlResult {

		private boolean success;
		private String errorMessage;
	}
}
