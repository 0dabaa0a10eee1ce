package com.peldedor.commons.j2ee.filter;

import java.util.regex.Pattern;

/**
 * @type class
 * @info  Object hold search & replace text
 */
class ReplaceSet {

  /**
   * The search pattern is compiled once in init and reused for every response.
   */
  private final Pattern  search;
  private final String   replace;

  public ReplaceSet(Pattern searchPtn, String r) {
    this.replace = r;
    this.search = searchPtn;
  }

  public Pattern getSearch() { return search; }
  public String  getReplace() { return replace; }

}
