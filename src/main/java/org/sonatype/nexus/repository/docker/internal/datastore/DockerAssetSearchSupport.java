/*
 * Provides a helper that picks, from one component search hit, the asset whose
 * docker.content_digest attribute equals a given digest's string form.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;

public class DockerAssetSearchSupport extends ComponentSupport
{
  /**
   * Returns the first matching asset, or null when assets are absent or none match. Assets lacking
   * attributes or a docker map are skipped.
   */
  protected @Nullable AssetSearchResult getSearchAssetMatchingContentDigest(final ComponentSearchResult hit, final DockerDigest digest) {
    List<AssetSearchResult> assets = hit.getAssets();

    if (assets != null) {
      String digestValue = digest.toString();

      for (AssetSearchResult asset : assets) {
        try {
          Map<String, Object> attributes = asset.getAttributes();
          if (attributes == null) {
            continue;
          }

          // A docker value that is not a Map throws ClassCastException here. The catch below logs
          // it at trace and moves to the next asset.
          Map<String, Object> dockerAttributes = (Map<String, Object>) attributes.get("docker");
          if (dockerAttributes == null) {
            continue;
          }

          Object contentDigest = dockerAttributes.get("content_digest");
          // equals on the digest string handles a missing or non-string content_digest by simply
          // not matching.
          if (digestValue.equals(contentDigest)) {
            return asset;
          }
        }
        catch (ClassCastException ignore) {
          log.trace("Search result has data in an unexpected format, ignoring", ignore);
        }
      }
    }

    return null;
  }
}
