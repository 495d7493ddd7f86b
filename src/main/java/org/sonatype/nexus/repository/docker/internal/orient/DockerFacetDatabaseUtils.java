/*
 * Static helpers that find, create and save Docker components and assets inside a caller's
 * StorageTx. Components are keyed by image name and tag. Tag and manifest assets are looked up by
 * name in a bucket, or created through a supplier. The saveAsset overloads take a stream supplier,
 * a temp blob or an existing AssetBlob, and each funnels into getContent. getContent records a
 * content_digest on the asset, checks it against any expected digest, saves the asset and returns
 * the blob wrapped as Content.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.hash.Funnels;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.types.GroupType;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BlobPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Utilities for docker facets
 */

public final class DockerFacetDatabaseUtils {
  /**
   * The Docker digest algorithm comes first, then SHA-1. The supplier form of saveAsset hashes
   * with this list, and getContent then reads the Docker-algorithm checksum to fill a missing
   * content_digest, so that algorithm must stay in the list.
   */
  static final List<HashAlgorithm> HASH_ALGORITHMS = Lists.newArrayList(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM,
      HashAlgorithm.SHA1);

  /**
   * The blob is wrapped with the asset's content type, and the asset's checksums for the listed
   * algorithms are copied into the content attributes. A stored content_digest is exposed as
   * Docker-Content-Digest, the same key the saveAsset overloads read from incoming payloads, so
   * the digest survives a round trip.
   */
  static Content toContent(final Asset asset, final Blob blob) {
    Content content = new Content(new BlobPayload(blob, asset.requireContentType()));
    Content.extractFromAsset(asset, HASH_ALGORITHMS, content.getAttributes());
    String contentDigest = asset.formatAttributes().get("content_digest", String.class);
    if (contentDigest != null) {
      content.getAttributes().set("Docker-Content-Digest", contentDigest);
    }

    return content;
  }

  /**
   * Find a component for a given docker image
   */
  @Nullable
  public static Component findComponent(final StorageTx tx,
                                        final Repository repository,
                                        final String name,
                                        final String tag)
  {
    // Matches on name and on version equal to the tag, searching only the given repository.
    Iterable<Component> components = tx.findComponents(
        Query.builder().where("name").eq(name).and("version").eq(tag).build(),
        Collections.singletonList(repository));

    // Only the first match is returned, and null when the query finds nothing.
    if (components.iterator().hasNext()) {
      return components.iterator().next();
    }

    return null;
  }

  @Nullable
  static Asset findAssetByContentDigest(final StorageTx tx,
                                        final Bucket bucket,
                                        final DockerDigest digest)
  {
    // Builds the nested property path attributes[docker][content_digest]. This is where the
    // content_digest format attribute written by getOrCreateAsset and getContent is stored, in the
    // same DockerDigest string form used for the lookup.
    String digestProp = String.format("%s[%s][%s]", "attributes", "docker", "content_digest");
    return tx.findAssetWithProperty(digestProp, digest.toString(), bucket);
  }

  static Component getOrCreateTagComponent(final StorageTx tx,
                                           final Bucket bucket,
                                           final Repository repository,
                                           final String name,
                                           final String tag)
  {
    // An existing component is returned untouched. Otherwise a new one gets name and version, plus
    // imageName and imageTag format attributes holding the same values, and is saved at once.
    Component component = findComponent(tx, repository, name, tag);
    if (component == null) {
      component = tx.createComponent(bucket, repository.getFormat())
          .name(name)
          .version(tag);

      AttributesMap formatAttributes = component.formatAttributes();
      formatAttributes.set("imageName", name);
      formatAttributes.set("imageTag", tag);

      tx.saveComponent(component);
    }
    return component;
  }

  static Asset getOrCreateAsset(final StorageTx tx,
                                final Bucket bucket,
                                final Supplier<Asset> assetCreator,
                                final String assetName,
                                final DockerDigest digest)
  {
    // Creation goes through the supplier, so the caller decides whether the new asset belongs to a
    // component (tag assets) or only to the format (manifest assets).
    Asset asset = findAsset(tx, bucket, assetName);
    AttributesMap formatAttributes;
    if (asset == null) {
      asset = assetCreator.get();
      asset.name(assetName);
      formatAttributes = asset.formatAttributes();
      // Only newly created assets are marked as MANIFEST kind, and an existing asset keeps
      // whatever kind it already has.
      formatAttributes.set("asset_kind", AssetKind.MANIFEST.name());
    }
    else {
      formatAttributes = asset.formatAttributes();
    }

    // A null digest leaves any recorded content_digest as it is, and a non-null one overwrites it.
    // The asset is not saved here; that is left to saveAsset via getContent.
    if (digest != null) {
      formatAttributes.set("content_digest", digest.toString());
    }

    return asset;
  }

  static Asset getOrCreateTagAsset(final StorageTx tx,
                                   final Bucket bucket,
                                   final Component component,
                                   final String name,
                                   final String tag,
                                   final DockerDigest digest)
  {
    // Tag assets are attached to the tag's component and named by tagName(name, tag).
    return getOrCreateAsset(tx, bucket, () -> tx.createAsset(bucket, component), DockerFacetUtils.tagName(name, tag),
        digest);
  }

  static Asset getOrCreateManifestAsset(final StorageTx tx,
                                        final Bucket bucket,
                                        final Format format,
                                        final String name,
                                        final DockerDigest digest)
  {
    // Manifest assets have no component and are named from the digest, and the same digest is also
    // recorded as content_digest.
    return getOrCreateAsset(tx, bucket, () -> tx.createAsset(bucket, format), DockerFacetUtils.manifestName(name,
        digest), digest);
  }

  @Nullable
  public static Asset findAsset(final StorageTx tx,
                                final Bucket bucket,
                                final String assetName)
  {
    // Exact match on the asset name within the one bucket, and null if absent.
    return tx.findAssetWithProperty("name", assetName, bucket);
  }

  @Nullable
  public static Asset findAsset(final StorageTx tx,
                                final Repository repository,
                                final String assetName)
  {
    // A group searches its leaf members' buckets in order and returns the first hit, or null if no
    // member has the asset. Any other repository searches only its own bucket.
    if (repository.getType() instanceof GroupType) {
      GroupFacet groupFacet = repository.facet(GroupFacet.class);
      for (Repository member : groupFacet.leafMembers()) {
        Bucket bucket = tx.findBucket(member);
        Asset asset = findAsset(tx, bucket, assetName);
        if (asset != null) {
          return asset;
        }
      }

      return null;
    }

    Bucket bucket = tx.findBucket(repository);
    return findAsset(tx, bucket, assetName);
  }

  static Content saveAsset(final StorageTx tx,
                           final Asset asset,
                           final InputStreamSupplier contentSupplier,
                           final Payload payload) throws IOException
  {
    @Nullable
    AttributesMap contentAttributes = null;
    @Nullable
    DockerDigest contentDigest = null;
    String contentType = null;

    // Only a Content payload carries attributes. Any other payload is stored with no expected
    // digest, no content type and no attributes. A missing or empty Docker-Content-Digest also
    // means no digest check is made.
    if (payload instanceof Content) {
      contentAttributes = ((Content) payload).getAttributes();
      String digestStr = contentAttributes.get("Docker-Content-Digest", String.class);
      if (!Strings.isNullOrEmpty(digestStr)) {
        contentDigest = DockerDigest.parse(digestStr);
      }
      contentType = payload.getContentType();
    }

    return saveAsset(tx, asset, contentSupplier, contentDigest, contentType, contentAttributes);
  }

  static Content saveAsset(final StorageTx tx,
                           final Asset asset,
                           final TempBlob tempBlob,
                           final Payload payload) throws IOException
  {
    @Nullable
    AttributesMap contentAttributes = null;
    @Nullable
    DockerDigest contentDigest = null;
    String contentType = null;

    // Same payload handling as the supplier form, but the bytes come from an already written temp
    // blob.
    if (payload instanceof Content) {
      contentAttributes = ((Content) payload).getAttributes();
      String digestStr = contentAttributes.get("Docker-Content-Digest", String.class);
      if (!Strings.isNullOrEmpty(digestStr)) {
        contentDigest = DockerDigest.parse(digestStr);
      }
      contentType = payload.getContentType();
    }

    return saveAsset(tx, asset, tempBlob, contentDigest, contentType, contentAttributes);
  }

  static Content saveAsset(final StorageTx tx,
                           final Asset asset,
                           final AssetBlob blob,
                           final Payload payload)
  {
    @Nullable
    AttributesMap contentAttributes = null;
    @Nullable
    DockerDigest contentDigest = null;

    // No content type is read here because an existing AssetBlob is attached as it is.
    if (payload instanceof Content) {
      contentAttributes = ((Content) payload).getAttributes();
      String digestStr = contentAttributes.get("Docker-Content-Digest", String.class);
      if (!Strings.isNullOrEmpty(digestStr)) {
        contentDigest = DockerDigest.parse(digestStr);
      }
    }

    return saveAsset(tx, asset, blob, contentDigest, contentAttributes);
  }

  static Content saveAsset(final StorageTx tx,
                           final Asset asset,
                           final InputStreamSupplier contentSupplier,
                           @Nullable final DockerDigest digest,
                           final String contentType,
                           @Nullable final AttributesMap contentAttributes) throws IOException
  {
    // Content attributes, passed through maintainLastModified against the asset, are applied to
    // the asset before the new blob is set.
    Content.applyToAsset(asset, Content.maintainLastModified(asset, contentAttributes));

    // The blob is named after the asset and hashed with HASH_ALGORITHMS, which gives getContent
    // the Docker-algorithm checksum it may need.
    AssetBlob assetBlob = tx.setBlob(asset, asset.name(), contentSupplier, HASH_ALGORITHMS, null,
        contentType, false);

    return getContent(tx, asset, digest, assetBlob);
  }

  static Content saveAsset(final StorageTx tx,
                           final Asset asset,
                           final TempBlob tempBlob,
                           @Nullable final DockerDigest digest,
                           final String contentType,
                           @Nullable final AttributesMap contentAttributes) throws IOException
  {
    Content.applyToAsset(asset, Content.maintainLastModified(asset, contentAttributes));

    // The temp blob is passed as is, so no algorithm list is supplied here.
    AssetBlob assetBlob = tx.setBlob(asset, asset.name(), tempBlob, null,
        contentType, false);

    return getContent(tx, asset, digest, assetBlob);
  }

  static Content saveAsset(final StorageTx tx,
                           final Asset asset,
                           final AssetBlob blobContent,
                           final DockerDigest digest,
                           @Nullable final AttributesMap contentAttributes)
  {
    Content.applyToAsset(asset, Content.maintainLastModified(asset, contentAttributes));

    // The existing blob is attached instead of writing new bytes.
    tx.attachBlob(asset, blobContent);

    return getContent(tx, asset, digest, blobContent);
  }

  private static Content getContent(final StorageTx tx,
                                    final Asset asset,
                                    @Nullable final DockerDigest digest,
                                    final AssetBlob assetBlob)
  {
    AttributesMap formatAttributes = asset.formatAttributes();
    // When no content_digest is recorded, one is derived from the asset's Docker-algorithm
    // checksum, as algorithm name plus hex hash. If that checksum is also absent, nothing is
    // recorded.
    if (formatAttributes.get("content_digest") == null) {
      HashCode contentDigest = asset.getChecksum(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM);
      if (contentDigest != null) {
        DockerDigest dockerDigest = new DockerDigest(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(),
            contentDigest.toString());
        formatAttributes.set("content_digest", dockerDigest.toString());
      }
    }

    // An expected digest must equal the recorded content_digest string. On mismatch DigestInvalid
    // is thrown before tx.saveAsset, although the blob has already been set or attached by the
    // caller.
    if ((digest != null) && !digest.toString().equals(formatAttributes.get("content_digest"))) {
      throw new V2Exception.DigestInvalid("digest mismatch");
    }

    tx.saveAsset(asset);

    // The returned Content carries the recorded digest as Docker-Content-Digest.
    return toContent(asset, assetBlob.getBlob());
  }

  public static DockerDigest calculateChecksum(final StorageTx tx,
                                               final Asset metadataAsset,
                                               final Asset layerAsset) throws IOException
  {
    // A single hasher receives the metadata blob's bytes, then a newline, then the layer blob's
    // bytes, so order matters. For example, metadata bytes "A" and layer bytes "B" hash the
    // sequence "A\nB", while swapping the assets changes the digest.
    Hasher hasher = DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.function().newHasher();
    OutputStream output = Funnels.asOutputStream(hasher);

    try (InputStream in = tx.requireBlob(metadataAsset.requireBlobRef()).getInputStream()) {
      ByteStreams.copy(in, output);
    }

    // Writing straight to the hasher is equivalent to writing through the funnel stream, which
    // feeds the same hasher.
    hasher.putString("\n", StandardCharsets.UTF_8);

    try (InputStream in = tx.requireBlob(layerAsset.requireBlobRef()).getInputStream()) {
      ByteStreams.copy(in, output);
    }

    // The result pairs the Docker algorithm name with the hex form of the hash.
    return new DockerDigest(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(), hasher.hash().toString());
  }

  /**
   * Static helpers only, so the class is not instantiable.
   */
  private DockerFacetDatabaseUtils() {
    // empty
  }
}
