package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An additional action button of an activity, shown instead of the plain confirm button.
 */
@Getter
@AllArgsConstructor
public class ActionButtons {

	private String name;
}
