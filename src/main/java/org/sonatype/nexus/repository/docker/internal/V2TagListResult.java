/*
 * Holds a repository name and its tags; getTags returns the live list, so callers add tags to it
 * directly.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * The JSON answer of {@code GET /v2/<name>/tags/list}.
 */
public class V2TagListResult
{
  private String name;

  private final List<String> tags = new ArrayList<>();

  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  public List<String> getTags() {
    return tags;
  }
}
