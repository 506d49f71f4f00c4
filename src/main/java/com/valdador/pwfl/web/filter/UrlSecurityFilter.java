/*
 * Servlet filter that inspects the redirect and redirectUrl parameters of each request.
 * getRedirectsWithProtocol decodes their values and keeps only the ones that look absolute.
 * doFilter then requires each kept value to pass itsHttpOrHttpsProtocol and to have the same host
 * as the server. A single failing value stops the loop and the request is answered directly
 * instead of being passed to the chain.
 */
package com.valdador.pwfl.web.filter;

import com.valdador.pwfl.util.Exceptions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Rejects requests whose redirect parameters point to a non-HTTP(S) URL or to a host other than the server's own.
 */
public class UrlSecurityFilter implements Filter {

    private static final List<String> REDIRECT_KEYS = new ArrayList<>(Arrays.asList("redirect", "redirectUrl"));


    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }


    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        // This starts true, so requests that are not HTTP, carry no parameters or have no
        // absolute-looking redirect pass unchanged.
        boolean correctUrl = true;

        if (request instanceof HttpServletRequest) {
        	
        	HttpServletRequest req = (HttpServletRequest) request;
        	
            Map<String, String[]> parameters = request.getParameterMap();
            if (MapUtils.isNotEmpty(parameters)) {
                List<String> redirectUrls = getRedirectsWithProtocol(parameters);
                if (CollectionUtils.isNotEmpty(redirectUrls)) {
                	for (String redirect : redirectUrls) {
                		if (!itsHttpOrHttpsProtocol(redirect)) {
                            correctUrl = false;
                            break;
                        }
                		else {
                			String domain = StringUtils.removeStart(req.getServerName(), "www.");
                			String redirectDomain = StringUtils.removeStart(new URL(redirect).getHost(), "www.");
                			if (!domain.equals(redirectDomain)) {
                				correctUrl = false;
                				break;
                			}
                		}
                	}
                }
            }
        }

        if (correctUrl) {
            chain.doFilter(request, response);
        } else {
            // The response is cast to an HTTP one, and the 400 status is set before the body is
            // written.
            HttpServletResponse resp = (HttpServletResponse) response;
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.getWriter().write("Access Denied ");
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Each value is URL-decoded as UTF-8, backslashes are turned into slashes, and the result is
     * Java-escaped, with the raw value given to Exceptions.safe as the alternative. Only values
     * that then contain "//", ":" or a slash followed by a backslash are kept, so a relative path
     * such as /home is never checked.
     */
    private List<String> getRedirectsWithProtocol(Map<String, String[]> parameters) {
        List<String> redirects = new ArrayList<>();
        for (String redirectKey : REDIRECT_KEYS) {
            List<String> redirectsInParam = Arrays.asList(ArrayUtils.nullToEmpty(parameters.get(redirectKey)));
            if (CollectionUtils.isNotEmpty(redirectsInParam)) {
                redirects.addAll(redirectsInParam.stream()
                        .map(param -> Exceptions.safe(() -> StringEscapeUtils.escapeJava(URLDecoder.decode(param, "UTF-8").replace("\\", "/")), () -> param))
                        .filter(param -> param.contains("//") || param.contains(":") || param.contains("/\\"))
                        .collect(Collectors.toList()));
            }
        }
        return redirects;
    }
    
    /**
     * Anything java.net.URL cannot parse gives false. Otherwise the protocol is matched
     * case-insensitively against "http", which covers "https" as well.
     */
    private Boolean itsHttpOrHttpsProtocol(String redirectUrl) {
    	URL url;
		try {
			url = new URL(redirectUrl);
		} catch (MalformedURLException e) {
			return false;
		}
		return StringUtils.containsIgnoreCase(url.getProtocol(), "http") || StringUtils.containsIgnoreCase(url.getProtocol(), "https");
    }
	
}
