/*
 * Stand-in for Nexus Repository Manager's orient Query: fields that must equal values, joined by AND.
 */
package org.sonatype.nexus.repository.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only AND-joined equality terms exist here; the real builder also has OR and other operators.
 */
public class Query
{
  private final Map<String, Object> equals;

  private Query(final Map<String, Object> equals) {
    this.equals = Map.copyOf(equals);
  }

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, Object> getEquals() {
    return equals;
  }

  public static class Builder
  {
    private final Map<String, Object> equals = new LinkedHashMap<>();

    private String field;

    public Builder where(final String field) {
      this.field = field;
      return this;
    }

    public Builder and(final String field) {
      return where(field);
    }

    public Builder eq(final Object value) {
      equals.put(field, value);
      return this;
    }

    public Query build() {
      return new Query(equals);
    }
  }
}
