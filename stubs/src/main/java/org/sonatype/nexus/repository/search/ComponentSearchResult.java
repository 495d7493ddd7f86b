/*
 * Stand-in for Nexus Repository Manager's ComponentSearchResult: a component found by a search, with its assets.
 */
package org.sonatype.nexus.repository.search;

import java.util.List;

public class ComponentSearchResult
{
  /**
   * This stub stores the name but never exposes it, unlike the host's class, which has
   * getRepositoryName.
   */
  private final String repositoryName;

  private final String name;

  private final String version;

  private final List<AssetSearchResult> assets;

  public ComponentSearchResult(
      final String repositoryName,
      final String name,
      final String version,
      final List<AssetSearchResult> assets)
  {
    this.repositoryName = repositoryName;
    this.name = name;
    this.version = version;
    this.assets = assets;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public List<AssetSearchResult> getAssets() {
    return assets;
  }
}
