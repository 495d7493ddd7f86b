/*
 * Runs the blob upload lifecycle and the catalog for hosted Docker repositories, leaving storage
 * work to subclasses. An upload is started, appended to by uuid, then completed. completeUpload
 * saves the bytes as an asset, builds the completion and only then drops the upload. importBlob
 * bypasses the upload manager and stores a file through the subclass's hard-link path. The upload
 * manager is either injected or created in doInit from the lock size.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.UUID;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.V2Exception.BlobUploadUnknown;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;

/**
 * Base of the Docker hosted facets of both storages: blob uploads and the catalog.
 */
public abstract class DockerHostedFacetSupport
    extends FacetSupport
    implements DockerHostedFacet
{
  /**
   * Used only when no manager is injected; the injecting constructor sets it to 0.
   */
  private final int uploadLockSize;

  private UploadManager uploadManager;

  protected DockerHostedFacetSupport(final int uploadLockSize) {
    this.uploadLockSize = uploadLockSize;
  }

  protected DockerHostedFacetSupport(final UploadManager uploadManager) {
    this.uploadManager = checkNotNull(uploadManager);
    this.uploadLockSize = 0;
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);
    // An injected manager is kept; otherwise the subclass builds one here, so upload methods need
    // init to have run.
    if (uploadManager == null) {
      uploadManager = createUploadManager(uploadLockSize);
    }
  }

  @Override
  public Upload startUpload(final String name) {
    return uploadManager.startUpload(name);
  }

  @Override
  public Upload getUpload(final String uuid) {
    Upload upload = uploadManager.findUpload(uuid);
    // An unknown or already completed uuid throws BlobUploadUnknown, reported as
    // BLOB_UPLOAD_UNKNOWN.
    if (upload == null) {
      throw new BlobUploadUnknown(uuid);
    }
    return upload;
  }

  @Override
  public Upload appendUpload(final String uuid, final InputStream data) throws IOException {
    return uploadManager.appendUpload(uuid, data);
  }

  @Override
  public UploadCompletion completeUpload(final String name, final String uuid, final DockerDigest digest)
      throws IOException
  {
    Upload upload = getUpload(uuid);
    Content content = saveUploadToAsset(upload, digest);
    UploadCompletion completion = createUploadCompletion(name, digest, content, upload);
    // Removed only after saving and building the completion both succeed; if either throws, the
    // upload stays registered under its uuid.
    uploadManager.removeUpload(uuid);
    return completion;
  }

  @Override
  public UploadCompletion importBlob(final String name, final File file, final DockerDigest digest)
      throws IOException
  {
    // The random uuid is never registered with the upload manager, so nothing needs removing
    // afterwards; the supplier opens the file on demand.
    Upload upload = new Upload(UUID.randomUUID().toString(), name, file.length(),
        () -> Files.newInputStream(file.toPath()));
    return createUploadCompletion(name, digest, saveUploadToAssetViaHardLink(file, upload, digest), upload);
  }

  @Override
  public Content getCatalog() throws IOException {
    // The sorted set drops duplicates and orders names, so names b, a, b give
    // {"repositories":["a","b"]}.
    String catalog = mapper.writeValueAsString(
        ImmutableMap.of("repositories", ImmutableSortedSet.copyOf(getUniqueComponentNames())));
    return new Content(new StringPayload(catalog, "application/json"));
  }

  protected abstract UploadManager createUploadManager(int uploadLockSize);

  protected abstract Content saveUploadToAsset(Upload upload, DockerDigest digest) throws IOException;

  protected abstract Content saveUploadToAssetViaHardLink(File blobLocation, Upload upload, DockerDigest digest)
      throws IOException;

  protected abstract UploadCompletion createUploadCompletion(
      String name,
      DockerDigest digest,
      Content content,
      Upload upload);

  protected abstract Iterable<String> getUniqueComponentNames();
}
