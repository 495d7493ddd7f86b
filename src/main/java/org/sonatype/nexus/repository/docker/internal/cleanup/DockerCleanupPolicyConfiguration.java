/*
 * Declares which cleanup criteria apply to the docker format. Last blob update, last download and
 * regex are enabled, while prerelease is disabled.
 */
package org.sonatype.nexus.repository.docker.internal.cleanup;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.cleanup.config.CleanupPolicyConfiguration;

/**
 * Docker specific {@link CleanupPolicyConfiguration}
 */
@Singleton
@Named("docker")
public class DockerCleanupPolicyConfiguration
    implements CleanupPolicyConfiguration
{
  @Override
  public Map<String, Boolean> getConfiguration() {
    return ImmutableMap.of("lastBlobUpdated", true, "lastDownloaded", true, "isPrerelease", false, "regex", true);
  }
}
