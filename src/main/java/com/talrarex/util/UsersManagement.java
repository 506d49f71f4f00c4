package com.talrarex.util;

import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.util.ServiceFactory;

/**
 * Users' preferences for the lists.
 */
public class UsersManagement {

	/**
	 * The user's page size setting, 20 when unset.
	 */
	public static int getUserDefinedPageSize(String userName) {
		String size = ServiceFactory.getUserSettingsService().getSetting(userName, UserSetting.PAGE_SIZE);
		return size == null ? 20 : Integer.parseInt(size);
	}
}
