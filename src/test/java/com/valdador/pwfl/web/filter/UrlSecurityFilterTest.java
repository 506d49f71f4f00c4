package com.valdador.pwfl.web.filter;

import static org.junit.Assert.assertEquals;

import com.valdador.pwfl.WebTest;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class UrlSecurityFilterTest extends WebTest {

    private final HttpServlet page = new HttpServlet() {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
            resp.getWriter().write("page");
        }
    };

    private MockHttpServletResponse get(String param, String value) throws Exception {
        MockHttpServletRequest request = request("GET", "/Login.do", null);
        request.setServerName("www.example.org");
        request.addParameter(param, value);
        return run(request, page);
    }

    @Test
    public void redirectsLeaveOnlyForTheServersOwnHost() throws Exception {
        // A refused value gives 400 with the exact body "Access Denied " (trailing space). Refused
        // here are a foreign host, a javascript: scheme, a percent-encoded scheme-relative value,
        // ftp on the right host, and a host with the same labels in a different order.
        MockHttpServletResponse foreign = get("redirectUrl", "https://evil.test/x");
        assertEquals(400, foreign.getStatus());
        assertEquals("Access Denied ", foreign.getContentAsString());
        assertEquals(400, get("redirect", "javascript:alert(1)").getStatus());
        assertEquals(400, get("redirect", "%2F%2Fevil.test").getStatus());
        assertEquals(400, get("redirect", "ftp://example.org/x").getStatus());
        assertEquals(400, get("redirect", "http://example.www.org/x").getStatus());

        assertEquals("page", get("redirectUrl", "/ShowUserDefaultView.do?a=b").getContentAsString());
        assertEquals("page", get("redirect", "http://example.org/ShowCalendar.do").getContentAsString());
    }
}
