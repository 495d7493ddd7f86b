package org.sonatype.nexus.repository.docker.internal.datastore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.hash.HashCode;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

/**
 * Docker-specific storage and lookup operations on top of ContentFacet.
 */
@Facet.Exposed
public interface DockerContentFacet
    extends ContentFacet {

  Optional<FluentAsset> findAsset(String path);

  /**
   * Find assets of a Docker type with the given name and attributes in AND logic
   * @param name name of the asset
   * @param attributes attributes. Keys are all under the docker namespace.
   * @return a matching assets or null if no matches found
   */
  Iterable<FluentAsset> findAssets(String name, Map<String, Object> attributes);

  /**
   * Find assets of a Docker type with the given name and attributes in AND logic
   * @param name name of the asset
   * @param attributes attributes. Keys are all under the docker namespace.
   * @param continuationToken continuation token (null for first call)
   * @return a matching assets or null if no matches found
   */
  Continuation<FluentAsset> findAssets(String name, Map<String, Object> attributes, String continuationToken);

  FluentAsset findAssetByContentDigest(DockerDigest digest);

  Optional<FluentComponent> findComponentByNameAndTag(String imageName, String tag);

  /**
   * Find components of a Docker type with the given name
   * @param name name of the component
   * @return a matching component stream or null if no matches found
   */
  Iterable<FluentComponent> findComponentsByName(String name);

  Optional<Content> get(String path);

  /**
   * Puts content directly into a given path as a fully qualified asset and does not use the internal staging moniker.
   *
   * This normally happens with metadata
   * @param path the path to store the payload
   * @param content the data to store
   * @param kind the kind of asset being stored
   * @param assetAttributes any asset attributes
   * @return the content created
   */
  Content putHardLinkedBlob(final String path,
                            final Payload content,
                            final AssetKind kind,
                            final Map<String, Object> assetAttributes);

  /**
   * The putHardLinkedBlob overloads take the content as a Payload, a TempBlob, a File with its
   * digest, or a Blob with precomputed hashes.
   */
  Content putHardLinkedBlob(String path,
                            TempBlob tempBlob,
                            Payload contentPayload,
                            AssetKind assetKind,
                            Map<String, Object> assetAttributes);

  /**
   * Component attributes are passed apart from asset attributes so each lands on its own record.
   */
  Content putTag(String imageName, String tag, Payload payload,
                 Map<String, Object> assetAttributes,
                 Map<String, Object> componentAttributes);

  Content putManifestByTag(String imageName, String tag, DockerDigest digest, Payload content);

  Content putManifestByDigest(String imageName, DockerDigest digest, Payload content);

  Content putBlob(DockerDigest digest, Payload content, AssetKind assetKind, Map<String, Object> assetAttributes);

  Content putHardLinkedBlob(File file,
                            DockerDigest digest,
                            Payload contentPayload,
                            AssetKind blob) throws IOException;

  Content putHardLinkedBlob(String path, Blob blob, Map<HashAlgorithm, HashCode> hashCodes,
                            Payload content, AssetKind assetKind);

  void putAncestry(String imageName, String imageId, List<String> parentIdPath);

  void updateForeignLayerUrls(String blobPath, List<String> urls) throws JsonProcessingException;

  Iterable<FluentAsset> findV1ChildAssets(String parentId);

  /**
   * Retrieve all of an image's foreign urls (out of bound urls to fetch layers) stored in the image's asset
   *
   * @param parentImageId The ID of the image
   * @return The list of foreign urls for this image
   */
  List<String> getForeignLayerUrls(String parentImageId) throws JsonProcessingException;

  /**
   * The limit is passed as a String.
   */
  Continuation<FluentComponent> getV1ComponentsBeforeOffset(OffsetDateTime offset, String limit);
}
