/*
 * Stand-in for Nexus Repository Manager's Content: a payload with attributes (hashes, digests, headers).
 */
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.storage.Asset;

import static com.google.common.base.Preconditions.checkNotNull;

public class Content
    implements Payload
{
  public static final String CONTENT_LAST_MODIFIED = "last_modified";

  public static final String CONTENT_HASH_CODES_MAP = "hash_codes";

  private final Payload payload;

  private final AttributesMap attributes;

  public Content(final Payload payload) {
    this.payload = checkNotNull(payload);
    this.attributes = new AttributesMap();
  }

  /**
   * Another payload with a copy of the given content's attributes.
   */
  public Content(final Content content, final Payload payload) {
    this.payload = checkNotNull(payload);
    this.attributes = new AttributesMap(new HashMap<>(content.getAttributes().backing()));
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return payload.openInputStream();
  }

  @Override
  public long getSize() {
    return payload.getSize();
  }

  @Nullable
  @Override
  public String getContentType() {
    return payload.getContentType();
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  /**
   * Copies an orient asset's last modified time, and its checksums of the algorithms, into content attributes.
   */
  public static void extractFromAsset(
      final Asset asset,
      final Iterable<HashAlgorithm> algorithms,
      final AttributesMap contentAttributes)
  {
    // Only the last modified time and the checksums are copied here, whereas Nexus also copies the
    // ETag and the asset itself.
    contentAttributes.set(CONTENT_LAST_MODIFIED, asset.attributes().child("content").get(CONTENT_LAST_MODIFIED));
    Map<HashAlgorithm, HashCode> hashCodes = new HashMap<>();
    for (HashAlgorithm algorithm : algorithms) {
      if (asset.getChecksum(algorithm) != null) {
        hashCodes.put(algorithm, asset.getChecksum(algorithm));
      }
    }
    contentAttributes.set(CONTENT_HASH_CODES_MAP, hashCodes);
  }

  /**
   * Content attributes for a write of the asset: a copy of the given ones, last modified now unless they say when.
   */
  public static AttributesMap maintainLastModified(final Asset asset, @Nullable final AttributesMap contentAttributes) {
    AttributesMap attributes =
        new AttributesMap(contentAttributes == null ? new HashMap<>() : new HashMap<>(contentAttributes.backing()));
    if (attributes.get(CONTENT_LAST_MODIFIED) == null) {
      attributes.set(CONTENT_LAST_MODIFIED, OffsetDateTime.now().toString());
    }
    return attributes;
  }

  /**
   * Records the content's last modified time in the asset's "content" attributes.
   */
  public static void applyToAsset(final Asset asset, final AttributesMap contentAttributes) {
    // Only the last modified time is recorded here, whereas Nexus also records the ETag.
    asset.attributes().child("content").set(CONTENT_LAST_MODIFIED, contentAttributes.get(CONTENT_LAST_MODIFIED));
  }
}
