package com.valdador.pwfl.audit.request;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads request parameters without taking the body away from the code that handles the request.
 */
public class RequestParamsAnalyzer {

    /**
     * True when a multipart request has a part of that name. The container keeps the parts it
     * parsed, so the handler can still read them.
     */
    public boolean isMultipartEnctypeParamPresent(HttpServletRequest request, String paramName) {
        if (!StringUtils.startsWithIgnoreCase(request.getContentType(), "multipart/")) {
            return false;
        }
        try {
            return request.getPart(paramName) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
