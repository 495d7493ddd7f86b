/*
 * Stand-in for Nexus Repository Manager's CleanupPolicyConfiguration: the cleanup criteria a format supports.
 */
package org.sonatype.nexus.cleanup.config;

import java.util.Map;

public interface CleanupPolicyConfiguration
{
  Map<String, Boolean> getConfiguration();
}
