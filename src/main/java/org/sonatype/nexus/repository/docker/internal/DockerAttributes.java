package org.sonatype.nexus.repository.docker.internal;

import com.google.common.reflect.TypeToken;

import java.util.List;

/**
 * Types of Docker attributes, for typed reads of attribute maps.
 */
public final class DockerAttributes
{
  /**
   * The ancestry of a V1 layer: its id, then its parents' ids.
   */
  public static final TypeToken<List<String>> T_ANCESTRY = new TypeToken<List<String>>() { };

  /**
   * Holds constants only, so it has no instances.
   */
  private DockerAttributes() {
    // empty
  }
}
