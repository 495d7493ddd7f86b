package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Parameters;

/**
 * Helpers of the Docker Registry V1 API.
 */
public final class DockerV1Utility
{
  private static final int DEFAULT_PAGE_SIZE = 25;

  private static final int DEFAULT_PAGE = 1;

  private DockerV1Utility() {
    // empty
  }

  /**
   * The search of {@code GET /v1/search}: q, n (page size) and page; a missing or invalid number takes its default.
   */
  public static SearchParams parseSearchParameters(final Parameters parameters) {
    // "n" missing, "0" or "abc" gives 25, "page" "-2" gives 1, and " 3 " gives 3 because the value
    // is trimmed.
    return new SearchParams(parameters.get("q"), positive(parameters.get("n"), DEFAULT_PAGE_SIZE),
        positive(parameters.get("page"), DEFAULT_PAGE));
  }

  /**
   * The union of two images indexes by "id": an added entry replaces an existing one of the same id in its place, new
   * ids are appended.
   */
  public static List<Map<String, Object>> mergeIndexes(
      final List<Map<String, Object>> existing,
      final List<Map<String, Object>> added)
  {
    // Works on a copy, so neither argument is changed.
    List<Map<String, Object>> merged = new ArrayList<>(existing);
    for (Map<String, Object> entry : added) {
      int index = -1;
      // Stops at the first matching entry, so an existing entry that appears twice has only its
      // first copy replaced.
      for (int i = 0; i < merged.size() && index < 0; i++) {
        // An added entry with no id never matches and is always appended. A repeated id within the
        // added list replaces the entry it added earlier.
        if (entry.get("id") != null && Objects.equals(entry.get("id"), merged.get(i).get("id"))) {
          index = i;
        }
      }
      if (index < 0) {
        merged.add(entry);
      }
      else {
        merged.set(index, entry);
      }
    }
    return merged;
  }

  private static int positive(@Nullable final String value, final int defaultValue) {
    try {
      // Null becomes "null" and, like values too large for an int, fails to parse and takes the
      // default.
      int number = Integer.parseInt(String.valueOf(value).trim());
      return number > 0 ? number : defaultValue;
    }
    catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  public static class SearchParams
  {
    private final String query;

    private final int pageSize;

    private final int page;

    public SearchParams(@Nullable final String query, final int pageSize, final int page) {
      this.query = query;
      this.pageSize = pageSize;
      this.page = page;
    }

    @Nullable
    public String getQuery() {
      return query;
    }

    public int getPageSize() {
      return pageSize;
    }

    public int getPage() {
      return page;
    }
  }
}
