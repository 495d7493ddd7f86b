/*
 * Keeps uploads in progress in two maps keyed by uuid: one holds the Upload, the other the id of
 * the blob holding its bytes so far. Every append writes a new blob of the old bytes followed by
 * the new data, deletes the old blob, and records the new one through store, all under the lock
 * for that uuid.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.util.concurrent.Striped;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.docker.internal.V2Exception.BlobUploadUnknown;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Keeps each upload's data in a blob of the supplied blob store; appends to one upload are serialised by a lock
 * striped by uuid.
 */
public class UploadManagerImpl
    implements UploadManager
{
  private final Supplier<BlobStore> blobStoreSupplier;

  /**
   * Striped by uuid: there are lockSize stripes, so two different uuids may wait on the same lock.
   */
  private final Striped<Lock> locks;

  private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

  private final Map<String, BlobId> blobIds = new ConcurrentHashMap<>();

  public UploadManagerImpl(final Supplier<BlobStore> blobStoreSupplier, final int lockSize) {
    this.blobStoreSupplier = checkNotNull(blobStoreSupplier);
    this.locks = Striped.lock(lockSize);
  }

  @Override
  public Upload startUpload(final String name) {
    String uuid = UUID.randomUUID().toString();
    // An upload starts as an empty blob, so its length is 0 and the first append takes the same
    // path as later ones.
    return store(uuid, name, blobStoreSupplier.get().create(new ByteArrayInputStream(new byte[0]), Map.of()));
  }

  @Nullable
  @Override
  public Upload findUpload(final String uuid) {
    return uploads.get(uuid);
  }

  @Override
  public Upload appendUpload(final String uuid, final InputStream data) throws IOException {
    Lock lock = locks.get(uuid);
    lock.lock();
    try {
      Upload upload = findUpload(uuid);
      if (upload == null) {
        throw new BlobUploadUnknown(uuid);
      }
      BlobStore blobStore = blobStoreSupplier.get();
      // The new blob is created before the old one is deleted, so if creation fails the upload
      // still points at its earlier data.
      Blob blob = blobStore.create(new SequenceInputStream(upload.getInputStream(), data), Map.of());
      blobStore.delete(blobIds.get(uuid));
      return store(uuid, upload.getName(), blob);
    }
    finally {
      lock.unlock();
    }
  }

  @Override
  public void removeUpload(final String uuid) {
    Lock lock = locks.get(uuid);
    lock.lock();
    try {
      uploads.remove(uuid);
      // A uuid that is unknown or already removed has no blob id and nothing is deleted, so
      // removing twice does nothing more.
      BlobId blobId = blobIds.remove(uuid);
      if (blobId != null) {
        blobStoreSupplier.get().delete(blobId);
      }
    }
    finally {
      lock.unlock();
    }
  }

  private Upload store(final String uuid, final String name, final Blob blob) {
    Upload upload = new Upload(uuid, name, blob.getSize(), blob::getInputStream);
    blobIds.put(uuid, blob.getId());
    uploads.put(uuid, upload);
    return upload;
  }
}
