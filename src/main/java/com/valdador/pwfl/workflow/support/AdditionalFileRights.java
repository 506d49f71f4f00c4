package com.valdador.pwfl.workflow.support;

/**
 * A check of reading a file on top of the class's read right, named by system parameter ADDITIONAL_FILE_RIGHTS;
 * callPlace is "archive" or "process".
 */
public interface AdditionalFileRights {

    boolean checkAdditionalRights(String username, String fileId, String callPlace);
}
