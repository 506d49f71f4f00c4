/*
 * Fluent builder of Audit records: the type, success flag and parameters are collected, then build
 * copies them into a new Audit. The user name stays null unless a subclass sets the protected
 * field.
 */
package com.valdador.pwfl.audit.builder;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds an audit entry that a request leaves in its "audit" attribute. Without a user name the
 * audit hook records the session's user.
 */
public class AuditBuilder {

    protected String username;

    private AuditTypes type;

    private boolean success;

    private final Map<String, String> params = new HashMap<>();

    public static AuditBuilder getInstance() {
        return new AuditBuilder();
    }

    public AuditBuilder type(AuditTypes type) {
        this.type = type;
        return this;
    }

    public AuditBuilder success(boolean success) {
        this.success = success;
        return this;
    }

    public AuditBuilder params(Map<String, ?> params) {
        // Values become strings and nulls stay null. Calls add to each other, and a repeated name
        // overwrites the earlier value.
        params.forEach((name, value) -> this.params.put(name, value == null ? null : String.valueOf(value)));
        return this;
    }

    public Audit build() {
        Audit audit = new Audit(username, type);
        audit.setSuccess(success);
        audit.getParams().putAll(params);
        return audit;
    }

    /**
     * buildSuccess and buildFailure also change the builder's success flag for any later build.
     */
    public Audit buildSuccess() {
        return success(true).build();
    }

    public Audit buildFailure() {
        return success(false).build();
    }
}
