/*
 * Tests ReplaceTextFilter, which rewrites a response body using search and replace pairs from its
 * init parameters. The filter helper sets up a mocked FilterConfig and a response whose output
 * stream writes into body, runs the filter around a lambda chain and returns the bytes that
 * arrive. Because body is a shared field, each check after the first one resets it.
 */
package com.peldedor.commons.j2ee.filter;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

public class ReplaceTextFilterTest {

  /**
   * Receives whatever the filter finally writes to the real response.
   */
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();
  private final HttpServletResponse response = mock(HttpServletResponse.class);

  /* Runs the filter configured with the given init params (search1, replace1, ...) around the chain */
  private String filter(String[] params, FilterChain chain) throws Exception {
    FilterConfig config = mock(FilterConfig.class);
    // Parameters come as name and value pairs, so the loop steps by two.
    for (int i = 0; i < params.length; i += 2)
      when(config.getInitParameter(params[i])).thenReturn(params[i + 1]);
    // The helper decodes body with the charset the response reports, so a non-ASCII character
    // survives the round trip.
    when(response.getCharacterEncoding()).thenReturn("ISO-8859-1");
    when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
      public void write(int b) { body.write(b); }
    });
    ReplaceTextFilter filter = new ReplaceTextFilter();
    filter.init(config);
    filter.doFilter(null, response, chain);
    return body.toString("ISO-8859-1");
  }

  @Test
  public void rewritesWhatThePageWritesThroughTheWriter() throws Exception {
    String[] colour = { "search1", "colour", "replace1", "color" };
    assertEquals("my color", filter(colour, (req, resp) -> resp.getWriter().print("my colour")));
    body.reset();
    // after a forward the container closes the response's output stream itself
    assertEquals("my color", filter(colour, (req, resp) -> {
      resp.getWriter().print("my colour");
      resp.getOutputStream().close();
    }));
    body.reset();
    assertEquals("caf\u00e9 color", filter(colour, (req, resp) -> resp.getWriter().print("caf\u00e9 colour")));
  }

  @Test
  public void leavesTheLengthOfTheRewrittenBodyToTheContainer() throws Exception {
    String[] colour = { "search1", "colour", "replace1", "color" };
    assertEquals("my color", filter(colour, (req, resp) -> {
      // The declared 9 bytes fit the unreplaced text, and the rewritten body is one byte shorter,
      // so the filter must not pass this length on.
      resp.setContentLength(9);
      resp.getOutputStream().print("my colour");
    }));
    verify(response, never()).setContentLength(anyInt());
  }

  @Test
  public void appliesCompletePairsOneToNineInOrder() throws Exception {
    // Only pairs 1 and 3 are complete within 1 to 9: a becomes b, then b becomes c, so ab gives
    // cc; pair 4 lacks replace4, pair 5 lacks search5, and pair 10 is out of range.
    String[] params = { "search1", "a", "replace1", "b", "search3", "b", "replace3", "c",
      "search4", "c", "replace5", "x", "search10", "c", "replace10", "y" };
    assertEquals("cc", filter(params, (req, resp) -> resp.getOutputStream().print("ab")));
  }
}
