/*
 * A mutable bean for the V1 search answer. The getter names carry underscores so that bean-based
 * JSON mapping yields keys such as num_results and page_size.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON answer of {@code GET /v1/search}.
 */
public class V1SearchResults
{
  private String query;

  private int num_results;

  private int num_pages;

  private int page;

  private int page_size;

  /**
   * Starts empty, so a search with no hits still has an empty results list rather than null.
   */
  private List<V1SearchResult> results = new ArrayList<>();

  public String getQuery() {
    return query;
  }

  public void setQuery(final String query) {
    this.query = query;
  }

  public int getNum_results() {
    return num_results;
  }

  public void setNum_results(final int num_results) {
    this.num_results = num_results;
  }

  public int getNum_pages() {
    return num_pages;
  }

  public void setNum_pages(final int num_pages) {
    this.num_pages = num_pages;
  }

  public int getPage() {
    return page;
  }

  public void setPage(final int page) {
    this.page = page;
  }

  public int getPage_size() {
    return page_size;
  }

  public void setPage_size(final int page_size) {
    this.page_size = page_size;
  }

  public List<V1SearchResult> getResults() {
    return results;
  }

  public void setResults(final List<V1SearchResult> results) {
    this.results = results;
  }
}
