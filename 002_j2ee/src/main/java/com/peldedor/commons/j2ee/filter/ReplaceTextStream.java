/*
 * Collects everything written to a servlet response in memory, then decodes it with the response's
 * charset, applies the configured pattern replacements plus one link-parameter encoding step,
 * re-encodes it and writes it to the wrapped stream. Nothing reaches the client before flush or
 * close; close works only once, and a flush after close does nothing.
 */
package com.peldedor.commons.j2ee.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * @type class
 * @info  Output stream that use to replace text
 */
class ReplaceTextStream extends ServletOutputStream {

  private OutputStream        target;
  private ByteArrayOutputStream   byteBuffer;
  private boolean closed = false;
  private final Vector        replaceSets;
  private final ServletResponse response;

  // Regular patterns
  private static Pattern urlEvil = Pattern.compile("(<a.*[\\?\\&][a-z]\\=)([\\w])", Pattern.CASE_INSENSITIVE);

  /* Constructor */
  public ReplaceTextStream(OutputStream out, Vector replaceSets, ServletResponse response) {
    target = out;
    this.replaceSets = replaceSets;
    this.response = response;
    byteBuffer = new ByteArrayOutputStream();
  }

  /* ServletOutputStream override methods */
  public void write(int b) throws IOException {
    byteBuffer.write(b);
  }

  public void close() throws IOException {
    if (!closed) {
      processStream();
      target.close();
      closed = true;
    }
  }

  /* Replace text methods */
  public void processStream() throws IOException {
    byte[] replacedResponse = replaceContent(byteBuffer.toByteArray());
    target.write(replacedResponse);
    target.flush();
  }

  /**
   * Bytes are decoded and re-encoded with the response's charset.
   */
  public byte[] replaceContent(byte[] toReplace) {

    // Convert byte to string
    Charset charset = Charset.forName(response.getCharacterEncoding());
    String s = new String(toReplace, charset);

    Matcher urlEvilMatcher = null;
    String  urlText = null;
    String  urlTextAfter = null;

    ReplaceSet rs = null;

    // Processing
    for (int n = 0; n < replaceSets.size(); n++) {
      // Patterns run in vector order, each on the result of the one before, so a later pattern
      // also sees text that earlier replacements produced; replaceAll expands '$1'-style group
      // references in a replacement.
      rs = (ReplaceSet)replaceSets.elementAt(n);
      s = rs.getSearch().matcher(s).replaceAll(rs.getReplace());
    }

    urlEvilMatcher = urlEvil.matcher(s);

    // matches() needs the whole text to fit the pattern, and the greedy '.*' puts the last '?x='
    // or '&x=' in group 1: '<a href="p?q=b' gives group 1 '<a href="p?q=' and group 2 'b'.
    if(urlEvilMatcher.matches()) {
      urlText      = urlEvilMatcher.group(1);
      urlTextAfter = urlEvilMatcher.group(2);
      urlTextAfter = URLEncoder.encode(urlTextAfter);
      // Quoting keeps any '$' or '\' in the link text literal.
      s = urlEvilMatcher.replaceFirst(Matcher.quoteReplacement(urlText + urlTextAfter));
    }

    // Convert String to byte[]
    return s.getBytes(charset);
  }

  /**
   * Each flushed chunk is rewritten on its own, so a pattern only sees text written since the
   * previous flush.
   */
  public void flush() throws IOException {
    if(byteBuffer.size() != 0 && !closed) {
      processStream();
      byteBuffer = new ByteArrayOutputStream();
    }
  }
}
