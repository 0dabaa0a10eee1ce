package com.peldedor.commons.j2ee.filter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * @type class
 * @info  Wrapper servlet response that use for ReplaceTextFilter
 */
class ReplaceTextWrapper extends HttpServletResponseWrapper {

  private ReplaceTextStream stream;
  private PrintWriter writer;

  public ReplaceTextWrapper(ServletResponse resp, Vector replaceSets) throws IOException {
    super((HttpServletResponse)resp);
    // Both getOutputStream and getWriter here write into this one buffering stream.
    stream = new ReplaceTextStream(resp.getOutputStream(), replaceSets);
    writer = new PrintWriter(stream);
  }

  public ServletOutputStream getOutputStream() throws IOException {
    // The filter and the container close the stream through here: what the writer holds goes first
    writer.flush();
    return stream;
  }

  public PrintWriter getWriter() throws IOException {
    return writer;
  }
}
