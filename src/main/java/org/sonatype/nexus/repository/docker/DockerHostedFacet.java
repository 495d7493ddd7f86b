/*
 * Declares the operations of a hosted Docker registry facet, exposed on its repository. V1 reads
 * and writes address content by image name, layer id and tag. V2 blobs go through an upload
 * session: startUpload, then one or more appendUpload calls by uuid, then completeUpload with the
 * expected digest; manifests can then be put by tag or by digest. The import methods store the
 * same content as the matching puts but skip checking references.
 */
package org.sonatype.nexus.repository.docker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;

/**
 * A hosted Docker registry: the V1 and V2 API reads and writes, and imports.
 */
@Facet.Exposed
public interface DockerHostedFacet
    extends Facet
{
  // V1

  Content getImagesIndex(String name) throws IOException;

  void putImagesIndex(String name, Payload content) throws IOException;

  Content getLayerMetadata(String layerId) throws IOException;

  void putLayerMetadata(String layerId, Payload content) throws IOException;

  Content getLayerContent(String layerId) throws IOException;

  void putLayerContent(String layerId, Payload content) throws IOException;

  void putLayerContent(String layerId, Payload payload, File content) throws IOException;

  void doPutLayerChecksum(String layerId, String checksum);

  Content getLayerAncestry(String layerId) throws IOException;

  Content getTags(String name) throws IOException;

  Content getTag(String name, String tag) throws IOException;

  void putTag(String name, String tag, @Nullable Map<String, String> daemonMetadata, Payload content)
      throws IOException;

  // V2 blob uploads

  Upload startUpload(String name);

  Upload getUpload(String uuid);

  /**
   * Each call adds data after what the upload already holds and returns the upload in its new
   * state; the uuid comes from startUpload.
   */
  Upload appendUpload(String uuid, InputStream data) throws IOException;

  /**
   * Stores the upload's data as the blob of the digest, refusing data of another digest.
   */
  UploadCompletion completeUpload(String name, String uuid, DockerDigest digest) throws IOException;

  /**
   * Stores a file on this machine as the blob of the digest.
   */
  UploadCompletion importBlob(String name, File file, DockerDigest digest) throws IOException;

  // V2

  Content getBlob(DockerDigest digest);

  void deleteBlob(DockerDigest digest);

  Content getCatalog() throws IOException;

  Content getTagList(String name) throws IOException;

  Content putManifestByTag(String name, String tag, Payload payload, boolean verifyManifest) throws IOException;

  Content putManifestByDigest(String name, DockerDigest digest, Payload payload, boolean verifyManifest)
      throws IOException;

  /**
   * schemaVersion may be null, which leaves the form of the returned manifest to the
   * implementation.
   */
  Content getManifestByTag(String name, String tag, @Nullable V2Manifest.SchemaVersion schemaVersion)
      throws IOException;

  Content getManifestByDigest(String name, DockerDigest digest);

  void deleteManifest(String name, DockerDigest digest) throws IOException;

  // imports, which store what a put would without verifying references

  Content importManifestByDigest(String name, DockerDigest digest, Payload payload) throws IOException;

  /**
   * Counterpart of putManifestByTag, without the verifyManifest flag.
   */
  Content importManifestByTag(String name, String tag, Payload payload) throws IOException;

  Content importV1LayerMetadata(String layerId, Payload payload) throws IOException;

  Content importV1LayerContent(String layerId, Payload payload) throws IOException;

  Content importV1LayerContent(String layerId, Payload payload, File content) throws IOException;

  Content importV1ImagesIndex(String name, Payload content) throws IOException;

  Content importV1Tag(String name, String tag, Payload content) throws IOException;
}
