/*
 * Restores Docker content from blob-store blobs into the repository's content store. Each restore
 * method wraps the blob in a detached payload and passes it to the Docker content facet with an
 * asset kind, plus extra attributes for v1 layers and tags. Blob, manifest and v1 layer digests
 * come from the last path segment, falling back to hashing the blob. Tag restores instead compute
 * the manifest digest from the manifest content. The content facet is looked up in doInit, so
 * every restore method needs the facet to be initialised first.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.DetachedBlobPayload;

@Named
public class DockerRestoreFacetImpl
    extends FacetSupport
    implements DockerRestoreFacet
{
  private final V2ManifestUtil v2ManifestUtil;

  /**
   * Assigned in doInit; every restore method dereferences it, so none may run before
   * initialisation.
   */
  private DockerContentFacet dockerContentFacet;

  @Inject
  public DockerRestoreFacetImpl(final V2ManifestUtil v2ManifestUtil) {
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);
    // Resolves the sibling content facet of the same repository once facets are being initialised.
    dockerContentFacet = facet(DockerContentFacet.class);
  }

  @Override
  public void restoreV2Blob(final String path, final Blob blob) {
    // The digest keeps the name the blob had in its path; for example, ".../blobs/sha256:abc"
    // stores the blob under "sha256:abc".
    dockerContentFacet.putBlob(digestFromPath(path, blob), payload(blob), AssetKind.BLOB, new HashMap<>());
  }

  @Override
  public void restoreV2Manifest(final String path, final Blob blob, final String imageName) {
    dockerContentFacet.putManifestByDigest(imageName, digestFromPath(path, blob), payload(blob));
  }

  @Override
  public void restoreV2Tag(final Blob blob, final String imageName, final String tag) {
    // Tag restores carry no digest in their arguments, so it is computed from the manifest bytes;
    // an unreadable manifest raises DigestInvalid and nothing is stored.
    DockerDigest digest = getManifestDigest(imageName, blob);
    dockerContentFacet.putManifestByTag(imageName, tag, digest, payload(blob));
  }

  @Override
  public void restoreV2Catalog(final String path, final Blob blob) {
    dockerContentFacet.putHardLinkedBlob(path, payload(blob), AssetKind.CATALOG, new HashMap<>());
  }

  @Override
  public void restoreV2TagsList(final String path, final Blob blob) {
    dockerContentFacet.putHardLinkedBlob(path, payload(blob), AssetKind.TAG_LIST, new HashMap<>());
  }

  @Override
  public void restoreV1Image(final String path, final Blob blob) {
    dockerContentFacet.putHardLinkedBlob(path, payload(blob), AssetKind.IMAGES, new HashMap<>());
  }

  @Override
  public void restoreV1LayerMetadata(final String path, final Blob blob, final String imageId, final String imageName) {
    Map<String, Object> extraAttributes = new HashMap<>();
    try {
      // The metadata JSON's "parent" value is copied as is; when the key is absent, a null value
      // is stored under "parent".
      Map<String, Object> json = DockerFacetUtils.readLayerMetadata(blob::getInputStream);
      extraAttributes.put("parent", json.get("parent"));
      extraAttributes.put("layerId", imageId);
      //Metadata file assets should all be HardLinked
      dockerContentFacet.putHardLinkedBlob(path, payload(blob), AssetKind.LAYER_METADATA, extraAttributes);
    }
    catch (IOException e) {
      // A read failure skips the write entirely: the asset is not stored, the error is logged and
      // the method returns normally.
      log.error("Unable to restore v1 layer metadata id {} and type {}", imageId, imageName, e);
    }
  }

  @Override
  public void restoreV1LayerContent(final String path, final Blob blob, final String imageId, final String imageName) {
    Map<String, Object> extraAttributes = new HashMap<>();
    // Taken from the path when its last segment parses as a digest, otherwise from hashing the
    // layer content.
    DockerDigest digest = digestFromPath(path, blob);
    extraAttributes.put("content_digest", digest.toString());
    extraAttributes.put("layerId", imageId);
    dockerContentFacet.putHardLinkedBlob(path, payload(blob), AssetKind.LAYER_CONTENT, extraAttributes);
  }

  @Override
  public void restoreV1LayerAncestry(final String path, final Blob blob, final String imageId, final String name) {
    dockerContentFacet.putHardLinkedBlob(path, payload(blob), AssetKind.LAYER_ANCESTRY, new HashMap<>());
  }

  @Override
  public void restoreV1Tag(final String path, final Blob blob, final String imageName, final String tag) {
    Map<String, Object> extraAttributes = new HashMap<>();
    DockerDigest digest = digestFromPath(path, blob);
    extraAttributes.put("content_digest", digest.toString());
    Map<String, Object> componentAttributes = new HashMap<>();
    componentAttributes.put("imageName", imageName);
    componentAttributes.put("imageTag", tag);
    try {
      // If the layer id cannot be read, the tag is still stored below, just without any layerId
      // attribute.
      String imageId = DockerFacetUtils.readLayerId(blob::getInputStream);
      extraAttributes.put("layerId", imageId);
      componentAttributes.put("layerId", imageId);
    }
    catch (IOException e) {
      log.error("Unable to restore v1 tag", e);
    }
    dockerContentFacet.putTag(imageName, tag, payload(blob), extraAttributes, componentAttributes);
  }

  @Override
  public void restoreV1Tags(final String path, final Blob blob) {
    dockerContentFacet.putHardLinkedBlob(path, payload(blob), AssetKind.TAGS, new HashMap<>());
  }

  /**
   * The key is used only to build the error message.
   */
  private DockerDigest getManifestDigest(final String key, final Blob blob) {
    try {
      return v2ManifestUtil.manifestDigest(blob::getInputStream);
    }
    catch (IOException e) {
      throw new V2Exception.DigestInvalid("Unable to generate digest for " + key);
    }
  }

  /**
   * Takes the text after the last '/', or the whole path when there is none; for example,
   * "v2/-/blobs/sha256:abc" gives "sha256:abc". Any exception from parsing falls back to hashing
   * the blob, so a path without a digest still yields one.
   */
  private static DockerDigest digestFromPath(final String path, final Blob blob) {
    String digestValue = path;
    int slash = path.lastIndexOf('/');
    if (slash != -1) {
      digestValue = digestValue.substring(slash + 1);
    }
    try {
      return DockerDigest.parse(digestValue);
    }
    catch (Exception e) {
      return digestFromBlob(blob);
    }
  }

  /**
   * Streams the whole blob through the Docker digest algorithm and labels the result with that
   * algorithm's name; the stream is closed by try-with-resources, and read errors become
   * UncheckedIOException.
   */
  private static DockerDigest digestFromBlob(final Blob blob) {
    try (InputStream in = blob.getInputStream()) {
      HashAlgorithm hashAlgorithm = DockerFacetUtils.DOCKER_DIGEST_ALGORITHM;
      return new DockerDigest(hashAlgorithm.name(), Hashes.hash(hashAlgorithm, in).toString());
    }
    catch (IOException e) {
      throw new UncheckedIOException("Failed to compute hash for blob " + blob.getId(), e);
    }
  }

  /**
   * Builds a fresh payload on each call, so one blob can be passed along several times.
   */
  private static Payload payload(final Blob blob) {
    return new DetachedBlobPayload(blob);
  }
}
