package com.peldedor.commons.j2ee.filter;

import java.io.IOException;
import java.io.OutputStreamWriter;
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
    stream = new ReplaceTextStream(resp.getOutputStream(), replaceSets, resp);
  }

  public ServletOutputStream getOutputStream() throws IOException {
    // The filter and the container close the stream through here: what the writer holds goes first
    if (writer != null)
      writer.flush();
    return stream;
  }

  public PrintWriter getWriter() throws IOException {
    // Made on first use, so it encodes with the charset the page has set by then
    if (writer == null)
      writer = new PrintWriter(new OutputStreamWriter(stream, getCharacterEncoding()));
    return writer;
  }

  /* The rewritten body can differ in length, so the container counts it itself */
  public void setContentLength(int len) { }
}
