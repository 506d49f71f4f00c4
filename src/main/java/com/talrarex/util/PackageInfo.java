package com.talrarex.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A loaded XPDL package.
 */
@Getter
@AllArgsConstructor
public class PackageInfo {

	private String id;
}
