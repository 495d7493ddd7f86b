/*
 * Stand-in for Nexus Repository Manager's SearchRequest: filters by field, repositories, sort and page.
 */
package org.sonatype.nexus.repository.search;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchRequest
{
  private final Map<String, String> searchFilters = new LinkedHashMap<>();

  private final List<String> repositories = new ArrayList<>();

  private String sortField;

  private int offset;

  private int limit = Integer.MAX_VALUE;

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, String> getSearchFilters() {
    return searchFilters;
  }

  public List<String> getRepositories() {
    return repositories;
  }

  public String getSortField() {
    return sortField;
  }

  public int getOffset() {
    return offset;
  }

  public int getLimit() {
    return limit;
  }

  public static class Builder
  {
    private final SearchRequest request = new SearchRequest();

    public Builder searchFilter(final String field, final String value) {
      request.searchFilters.put(field, value);
      return this;
    }

    public Builder repository(final String repository) {
      request.repositories.add(repository);
      return this;
    }

    /**
     * This stand-in has no security: no search is checked for authorisation.
     */
    public Builder disableAuthorization() {
      return this;
    }

    public Builder sortField(final String sortField) {
      request.sortField = sortField;
      return this;
    }

    /**
     * Results are sorted ascending, the only direction this stand-in has.
     */
    public Builder sortDirection(final SortDirection sortDirection) {
      return this;
    }

    public Builder offset(final int offset) {
      request.offset = offset;
      return this;
    }

    public Builder limit(final int limit) {
      request.limit = limit;
      return this;
    }

    public SearchRequest build() {
      return request;
    }
  }
}
