/*
 * Stand-in for Nexus Repository Manager's WritePolicySelector: a format's choice of write policy for an asset.
 */
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.repository.config.WritePolicy;

public interface WritePolicySelector
{
  WritePolicy select(Asset asset, WritePolicy configured);
}
