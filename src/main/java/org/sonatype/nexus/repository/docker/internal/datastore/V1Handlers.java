/*
 * Serves the Docker v1 search endpoint over the repository's search index. search parses query,
 * page size and page from the request. doSearch counts matches to derive the page count and clamp
 * the page, then fetches one page sorted by name. The hits are mapped to "host/name:version"
 * entries, and search serializes the results as JSON.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.docker.internal.DockerV1Utility;
import org.sonatype.nexus.repository.docker.internal.V1HandlersSupport;
import org.sonatype.nexus.repository.docker.internal.V1SearchResult;
import org.sonatype.nexus.repository.docker.internal.V1SearchResults;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchResponse;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.repository.search.SortDirection;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * Version 1 Docker API Handlers
 */
@Singleton
@Named
public class V1Handlers
    extends V1HandlersSupport
{
  /**
   * One static ObjectMapper is shared by all requests for serializing results.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  private final SearchService searchService;

  @Inject
  public V1Handlers(final SearchService searchService) {
    this.searchService = Preconditions.checkNotNull(searchService);
  }

  /**
   * {@code GET /v1/search} : search repository.
   *
   * @return search result formatted as JSON
   * @throws JsonProcessingException if unable to serialize search result
   */
  public Response search(final Context context) throws JsonProcessingException {
    DockerV1Utility.SearchParams searchParams = DockerV1Utility.parseSearchParameters(context.getRequest().getParameters());

    log.debug("[search] query: {} page_size: {} page: {}", searchParams.getQuery(), searchParams.getPageSize(), searchParams.getPage());

    // The request's Host header becomes the prefix of every result name.
    V1SearchResults searchResults = doSearch(searchParams.getQuery(), searchParams.getPageSize(), searchParams.getPage(),
        context.getRequest().getHeaders().get("Host"),
        context.getRepository().getName());

    return HttpResponses.ok(new StringPayload(mapper.writeValueAsString(searchResults), "application/json"));
  }

  @VisibleForTesting
  V1SearchResults doSearch(String query, int page_size, int page, String host, String repository) {
    V1SearchResults searchResults = new V1SearchResults();
    searchResults.setQuery(query);
    searchResults.setPage_size(page_size);

    // A null query skips both searches, so the response carries only the query and page size.
    if (query != null) {
      // first find the total count so we can properly set the total result and page count
      SearchRequest request = SearchRequest.builder()
          .repository(repository)
          .searchFilter("name", query)
          .sortField("name")
          .sortDirection(SortDirection.ASC)
          .build();
      // The count uses the same repository and name filter as the page query, so totals and pages
      // agree.
      long countResponse = searchService.count(request);
      searchResults.setNum_results((int)countResponse);

      // For example, 45 matches with a page size of 20 gives ceil(2.25) = 3 pages. Zero matches
      // would give 0, so the max raises it to 1.
      int numPages = (int)Math.ceil((double)searchResults.getNum_results() / page_size);
      numPages = Math.max(numPages, 1);
      searchResults.setNum_pages(numPages);

      // make sure the page requested is not greater than last page
      searchResults.setPage(Math.min(page, numPages));

      // Continuing that example, a requested page 5 is clamped to 3, giving an offset of (3 - 1) *
      // 20 = 40.
      int from = (searchResults.getPage() - 1) * page_size;

      // now do the search to retrieve the actual results we want based on the page and page size settings
      SearchRequest searchRequest = SearchRequest.builder()
          .repository(repository)
          .searchFilter("name", query)
          .offset(from)
          .limit(page_size)
          .sortField("name")
          .sortDirection(SortDirection.ASC)
          .build();
      SearchResponse searchResponse = searchService.search(searchRequest);

      // When the response has no result list, results are left unset rather than empty.
      if (searchResponse.getSearchResults() != null) {
        searchResults.setResults(searchResponse.getSearchResults().stream()
            .map(hit -> {
              V1SearchResult result = new V1SearchResult();
              // Each entry has the form host/componentName:version.
              result.setName(String.format("%s/%s:%s", host, hit.getName(), hit.getVersion()));
              return result;
            })
            .collect(Collectors.toList()));
      }
    }

    return searchResults;
  }
}
