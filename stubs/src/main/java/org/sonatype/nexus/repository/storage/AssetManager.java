/*
 * Stand-in for Nexus Repository Manager's AssetManager: records an asset's download, at most once per interval.
 */
package org.sonatype.nexus.repository.storage;

import java.time.Duration;
import java.time.OffsetDateTime;

public class AssetManager
{
  private final Duration lastDownloadedInterval;

  public AssetManager(final Duration lastDownloadedInterval) {
    this.lastDownloadedInterval = lastDownloadedInterval;
  }

  /**
   * Marks the asset downloaded now unless it was within the interval; true when it was marked.
   */
  public boolean maybeUpdateLastDownloaded(final Asset asset) {
    OffsetDateTime now = OffsetDateTime.now();
    if (asset.lastDownloaded() != null && asset.lastDownloaded().isAfter(now.minus(lastDownloadedInterval))) {
      return false;
    }
    asset.lastDownloaded(now);
    return true;
  }
}
