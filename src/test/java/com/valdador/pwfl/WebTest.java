/*
 * Base for the web tests: it points the application at a temporary home folder and an in-memory H2
 * database, lets Spring build the real context, and offers helpers for running requests. request
 * builds a request with an optional logged-in user. struts or run sends it through the
 * application's filters to a servlet, and mvc gives MockMvc for REST calls. After the call the
 * test reads the request and response.
 */
package com.valdador.pwfl;

import com.valdador.pwfl.audit.request.AuditFilter;
import com.valdador.pwfl.web.filter.UrlSecurityFilter;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.Filter;
import javax.servlet.Servlet;

import org.apache.struts.action.ActionServlet;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.filter.RequestContextFilter;

/**
 * The real application context over an in-memory database and a temporary home folder; requests
 * go through the application's filters to the real servlets.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:applicationContext.xml")
public abstract class WebTest {

    /**
     * Created once per JVM and shared by every subclass.
     */
    public static final File HOME;

    static {
        // Runs when the class is initialised, before Spring builds the context for the first test,
        // so both properties are set when the context starts.
        try {
            HOME = Files.createTempDirectory("pwfl-home").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("plusworkflow.home", HOME.getPath());
        // DB_CLOSE_DELAY=-1 keeps the H2 database while the JVM lives, so one test's data stays
        // for the next; the tests use unique names for that reason.
        System.setProperty("pwfl.db.url", "jdbc:h2:mem:pwfl;DB_CLOSE_DELAY=-1");
    }

    /**
     * Static, so one Struts servlet, built on first use, serves every test in the JVM.
     */
    private static ActionServlet actionServlet;

    @Autowired
    protected WebApplicationContext context;

    @Autowired
    protected MockServletContext servletContext;

    protected MockHttpServletRequest request(String method, String servletPath, String user) {
        MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, servletPath);
        // Struts maps *.do requests by servlet path, so the servlet path is set to the same path.
        request.setServletPath(servletPath);
        // A null user leaves the request without a session; otherwise a new session carries the
        // name under "username".
        if (user != null) {
            MockHttpSession session = new MockHttpSession(servletContext);
            session.setAttribute("username", user);
            request.setSession(session);
        }
        return request;
    }

    /** Runs the request through the application's filters to the given servlet. */
    protected MockHttpServletResponse run(MockHttpServletRequest request, Servlet servlet) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The filters run in this order, and then the servlet.
        Filter[] filters = {new UrlSecurityFilter(), new RequestContextFilter(), new AuditFilter()};
        new MockFilterChain(servlet, filters).doFilter(request, response);
        return response;
    }

    /** REST requests through the application's filters; build them with servletPath("/api"). */
    protected MockMvc mvc() {
        return MockMvcBuilders.webAppContextSetup(context).addFilters(new UrlSecurityFilter(), new AuditFilter()).build();
    }

    /** Runs a *.do request through the filters and the Struts ActionServlet. */
    protected MockHttpServletResponse struts(MockHttpServletRequest request) throws Exception {
        // The first struts call builds the servlet from struts-config.xml; later calls reuse it.
        if (actionServlet == null) {
            MockServletConfig config = new MockServletConfig(servletContext, "action");
            config.addInitParameter("config", "/WEB-INF/struts-config.xml");
            actionServlet = new ActionServlet();
            actionServlet.init(config);
        }
        return run(request, actionServlet);
    }
}
