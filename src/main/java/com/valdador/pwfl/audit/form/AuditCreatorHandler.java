package com.valdador.pwfl.audit.form;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.util.AuditUrls;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides which audit entry, if any, a request to an audited URL makes.
 */
public interface AuditCreatorHandler {

    Audit createAudit(HttpServletRequest request, AuditUrls auditUrl);
}
