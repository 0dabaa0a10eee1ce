/*
 * Runs each request through the rest of the filter chain, then commits the Hibernate transaction
 * held by HibernateUtil. If the chain or the commit throws anything, it closes the session and
 * rethrows the error wrapped in a ServletException.
 */
package com.peldedor.commons.hibernate;

import com.peldedor.commons.hibernate.exceptions.InfrastructureException;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

/**
 * Implementation of a HibernateSessionFilter to commit and rollback a hibernate
 * transaction in a servlet
 *
 */
public class HibernateSessionFilter implements Filter {

    /**
     * logging
     */
    private static Logger logger = Logger.getLogger(HibernateSessionFilter.class);
    
	public void init(final FilterConfig filterConfig) throws ServletException {
		logger.debug("[HibernateSessionFilter] initialized");
	}

	public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain filterChain) throws IOException, ServletException {
        try {
            // pass the request down the chain
            filterChain.doFilter(request, response);
            // try to commit the transaction
            HibernateUtil.commitTransaction();
        } catch (final Throwable t) {
            // Closing the session drops the failed work; errors while closing are only logged, so
            // the original throwable is still the one reported.
            try {
                HibernateUtil.closeSession();
                logger.debug("hibernate session due exception error disconnected");
            } catch (final HibernateException e) {
                logger.warn(e);
            } catch (final InfrastructureException e) {
                logger.warn(e);
            }
            throw new ServletException(t);
        }
    }

	
	/**
	 * The filter holds no resources of its own, so there is nothing to release.
	 */
	public void destroy() {}
}
