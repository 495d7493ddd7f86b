package org.sonatype.nexus.repository.docker.internal;

/**
 * The kinds of Docker assets.
 */
public enum AssetKind
{
  BLOB,
  MANIFEST,
  TAG,
  TAGS,
  TAG_LIST,
  CATALOG,
  /**
   * The kinds from here on are assets of the V1 API.
   */
  IMAGES,
  LAYER_METADATA,
  LAYER_CONTENT,
  LAYER_ANCESTRY
}
