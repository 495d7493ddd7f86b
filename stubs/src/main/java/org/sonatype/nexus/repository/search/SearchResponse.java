/*
 * Stand-in for Nexus Repository Manager's SearchResponse: one page of search hits.
 */
package org.sonatype.nexus.repository.search;

import java.util.List;

public class SearchResponse
{
  private final List<ComponentSearchResult> searchResults;

  public SearchResponse(final List<ComponentSearchResult> searchResults) {
    this.searchResults = searchResults;
  }

  public List<ComponentSearchResult> getSearchResults() {
    return searchResults;
  }
}
