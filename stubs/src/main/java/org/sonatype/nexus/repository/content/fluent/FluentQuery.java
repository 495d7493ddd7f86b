/*
 * Stand-in for Nexus Repository Manager's FluentQuery: the matching entries of a repository's content, counted or
 * browsed a page at a time in key order; a page's token is the key of its last entry.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.ArrayList;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;

public class FluentQuery<T>
{
  private final NavigableMap<String, ? extends T> entries;

  private final Predicate<? super T> filter;

  public FluentQuery(final NavigableMap<String, ? extends T> entries, final Predicate<? super T> filter) {
    this.entries = entries;
    this.filter = filter;
  }

  public int count() {
    return (int) entries.values().stream().filter(filter).count();
  }

  public Continuation<T> browse(final int limit, @Nullable final String continuationToken) {
    Page<T> page = new Page<>();
    for (Entry<String, ? extends T> entry : (continuationToken == null ? entries
        : entries.tailMap(continuationToken, false)).entrySet()) {
      if (page.size() == limit) {
        break;
      }
      if (filter.test(entry.getValue())) {
        page.add(entry.getValue());
        page.token = entry.getKey();
      }
    }
    return page;
  }

  private static class Page<T>
      extends ArrayList<T>
      implements Continuation<T>
  {
    private String token;

    @Override
    public String nextContinuationToken() {
      return token;
    }
  }
}
