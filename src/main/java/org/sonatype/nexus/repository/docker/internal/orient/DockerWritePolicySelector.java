/*
 * Relaxes an ALLOW_ONCE write policy for two kinds of Docker asset. Names ending in /latest become
 * overwritable when the repository's storage.latestPolicy attribute is true. V2 manifests or image
 * indexes stored under manifests/sha256 are overwritable regardless of that attribute. Any other
 * configured policy, or a null configuration, is returned unchanged.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import java.util.Collections;

import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.docker.internal.MediaType;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.WritePolicySelector;

public class DockerWritePolicySelector
  implements WritePolicySelector
{
  private static final String STORAGE_ATTRIBUTE = "storage";

  private static final String LATEST_POLICY_STORAGE_ATTRIBUTE = "latestPolicy";

  private static final String LATEST = "/latest";

  private static final String MANIFEST_SHA256 = "manifests/sha256";

  private Configuration configuration;

  public DockerWritePolicySelector(final Configuration configuration) {
    this.configuration = configuration;
  }

  @Override
  public WritePolicy select(final Asset asset, final WritePolicy configured) {
    // Only ALLOW_ONCE is ever changed; for example, DENY or ALLOW are returned as given.
    if (WritePolicy.ALLOW_ONCE == configured && configuration != null) {
      return getWritePolicy(asset, configured);
    }
    return configured;
  }

  public void setConfiguration(final Configuration configuration) {
    this.configuration = configuration;
  }

  private WritePolicy getWritePolicy(final Asset asset, final WritePolicy configured) {
    // && binds tighter than ||, so this reads (latestPolicy and name ends with /latest) or sha256
    // manifest. With latestPolicy false, v2/app/manifests/latest stays ALLOW_ONCE unless it also
    // passes the sha256 manifest test.
    if (isLatestPolicy() && asset.name().endsWith(LATEST) || isDockerV2AndSha256Manifest(asset)) {
      return WritePolicy.ALLOW;
    }
    return configured;
  }

  private boolean isLatestPolicy() {
    // A missing storage map falls back to an empty map, and a missing latestPolicy to false. A
    // present value must be a Boolean for the cast to work.
    return (boolean) configuration.getAttributes()
        .getOrDefault(STORAGE_ATTRIBUTE, Collections.emptyMap()).getOrDefault(LATEST_POLICY_STORAGE_ATTRIBUTE, false);
  }

  private boolean isDockerV2AndSha256Manifest(final Asset asset) {
    // Both the content type and the name must match; a manifest addressed by tag, which has no
    // manifests/sha256 in its name, fails this test.
    return (MediaType.IMAGE_MANIFEST.matches(asset.contentType()) ||
        MediaType.IMAGE_INDEX.matches(asset.contentType())) &&
        asset.name().contains(MANIFEST_SHA256);
  }
}
