/*
 * Servlet filter that audits requests. Before the chain runs, it derives a key from the request
 * path and, when one is found, asks AuditCreator for an audit for the matching AuditUrls entry.
 * After the chain, even when the chain throws, an Audit left in the request's "audit" attribute
 * replaces that one. Otherwise the prepared audit takes its success flag and extra parameter from
 * request attributes. The audit is then saved in its own Hibernate transaction, with the user
 * taken from the session when unset.
 */
package com.valdador.pwfl.audit.request;

import com.valdador.pwfl.audit.Audit;
import com.valdador.pwfl.audit.form.AuditCreatorHandler;
import com.valdador.pwfl.audit.util.AuditUrls;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * The audit hook: asks the AuditCreator for the audit of the requested URL before the request runs,
 * and stores it (or the audit the request left in its "audit" attribute) afterwards.
 */
public class AuditFilter implements Filter {

    private static final Logger log = Logger.getLogger(AuditFilter.class);

    private final AuditCreatorHandler auditCreator = new AuditCreator();

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String key = auditKey(request);
        // Without a key no audit is prepared, but an audit that the request sets itself is still
        // stored.
        Audit audit = key == null ? null : auditCreator.createAudit(request, AuditUrls.getByUrl(key));
        try {
            chain.doFilter(req, response);
        } finally {
            Object requestAudit = request.getAttribute("audit");
            if (requestAudit instanceof Audit) {
                audit = (Audit) requestAudit;
            } else if (audit != null) {
                // Success is true only when auditSuccess holds Boolean.TRUE. A missing or
                // non-Boolean attribute records a failure.
                audit.setSuccess(Boolean.TRUE.equals(request.getAttribute("auditSuccess")));
                audit.setExtraParam((String) request.getAttribute("auditExtraParam"));
            }
            if (audit != null) {
                store(request, audit);
            }
        }
    }

    private void store(HttpServletRequest request, Audit audit) {
        // getSession(false) avoids creating a session just for auditing. Without a session the
        // user stays null.
        HttpSession session = request.getSession(false);
        if (audit.getUserId() == null && session != null) {
            audit.setUserId((String) session.getAttribute("username"));
        }
        try {
            TransactionWrapper.get().doInHibernateTransaction(hibernateSession -> {
                hibernateSession.save(audit);
            });
        } catch (RuntimeException e) {
            log.error("Audit not stored: " + audit.getType(), e);
        }
    }

    /**
     * The AuditUrls key of a request: the Struts path without "/" and ".do", the REST handler's
     * pattern without its path variables, or the class name of the servlet mapped to the path.
     */
    private String auditKey(HttpServletRequest request) {
        String path = request.getServletPath();
        // The path /document/add.do gives the key document/add.
        if (path.endsWith(".do")) {
            return path.substring(1, path.length() - 3);
        }
        if (path.equals("/api")) {
            return restPattern(request);
        }
        // Other paths match only a servlet mapped to that exact path string, such as the mapping
        // /upload for the path /upload.
        for (ServletRegistration registration : request.getServletContext().getServletRegistrations().values()) {
            if (registration.getMappings().contains(path)) {
                return registration.getClassName();
            }
        }
        return null;
    }

    private String restPattern(HttpServletRequest request) {
        try {
            RequestMappingHandlerMapping mapping = WebApplicationContextUtils
                    .getRequiredWebApplicationContext(request.getServletContext())
                    .getBean(RequestMappingHandlerMapping.class);
            // getHandler also sets the best-matching pattern attribute that is read next. Without
            // a handler there is no key.
            if (mapping.getHandler(request) == null) {
                return null;
            }
            String pattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
            // The pattern /documents/{id}/versions becomes the key documents/versions.
            return pattern.replaceAll("/\\{[^}]*}", "").replaceFirst("^/", "");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void destroy() {
    }
}
