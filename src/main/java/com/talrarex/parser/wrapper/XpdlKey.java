package com.talrarex.parser.wrapper;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The message key of an XPDL element's text: package id, then process id, joined with dots.
 */
@Getter
@AllArgsConstructor
public class XpdlKey {

    private String key;

    public static XpdlKey forPackage(String packageId) {
        return new XpdlKey(packageId);
    }

    public XpdlKey forProcess(String processDefId) {
        return new XpdlKey(key + "." + processDefId);
    }
}
