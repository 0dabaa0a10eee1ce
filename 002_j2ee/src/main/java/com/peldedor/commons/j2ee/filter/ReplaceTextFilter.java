package com.peldedor.commons.j2ee.filter;

import java.io.IOException;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * @type class
 * @info  Class servlet filter that use to replace text in response
 */
public final class ReplaceTextFilter implements Filter {

  /**
   * Shared by all requests. It is filled only in init, and each stream applies the sets in this
   * order.
   */
  private Vector replaceSets = new Vector();
  private static final Logger logger = Logger.getLogger(ReplaceTextFilter.class);

  public ReplaceTextFilter() {
    super();
  }

  /**
   * Closing the wrapper stream after the chain is what writes the buffered, rewritten body to the
   * real response.
   */
  public void doFilter(ServletRequest serreq, ServletResponse serresp,
                       FilterChain chain) throws IOException, ServletException {

    // Wrap the HttpServletResponse with the wrapper class
    ReplaceTextWrapper myWrappedResp = new ReplaceTextWrapper(serresp, replaceSets);
    // Preserve the target servlet's output
    chain.doFilter(serreq, myWrappedResp);
    // Flush & close the output stream
    myWrappedResp.getOutputStream().close();
  }

  public void init(FilterConfig filterConfig) {
    String s = null;
    String r = null;

    // Read the search/replace pairs search1/replace1 .. search9/replace9
    for(int i = 1; i < 10; i++) {
      // Only keys 1 to 9 are read. A pair is used only when both halves are set, and gaps in the
      // numbering are allowed.
      if((s = filterConfig.getInitParameter("search" + i)) != null &&
         (r = filterConfig.getInitParameter("replace" + i)) != null)
      {
        // An invalid search pattern throws here and init fails. In the replacement text, $ and \
        // have replaceAll meaning.
        replaceSets.add(new ReplaceSet(Pattern.compile(s), r));
        logger.debug("[ReplaceTextFilter] filter inited "+i+": "+s+" > "+r);
      }
    }
  }

  public void destroy() { }
}
