package com.talrarex.util.workflowData;

import com.talrarex.database.DBManagement;
import com.talrarex.util.ActionButtons;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the activities of a process definition.
 */
public class ActivityData {

	/** The additional buttons of the activity: the process data "AdditionalButtons", one name a line. */
	public List<ActionButtons> GetActivityAdditionalButtonsByActivityName(String processDefId, String activityName) {
		List<ActionButtons> buttons = new ArrayList<>();
		String names = new DBManagement().GetProcessData(processDefId, activityName, "AdditionalButtons");
		for (String name : names == null ? new String[0] : names.split("\n")) {
			buttons.add(new ActionButtons(name.trim()));
		}
		return buttons;
	}
}
