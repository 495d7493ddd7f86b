/*
 * Stand-in for Nexus Repository Manager's AssetSearchResult: an asset of a search hit, its path and attributes.
 */
package org.sonatype.nexus.repository.search;

import java.util.Map;

public class AssetSearchResult
{
  private final String path;

  private final Map<String, Object> attributes;

  public AssetSearchResult(final String path, final Map<String, Object> attributes) {
    this.path = path;
    this.attributes = attributes;
  }

  public String getPath() {
    return path;
  }

  public Map<String, Object> getAttributes() {
    return attributes;
  }
}
