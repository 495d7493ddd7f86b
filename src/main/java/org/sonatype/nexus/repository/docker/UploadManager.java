package org.sonatype.nexus.repository.docker;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.docker.internal.Upload;

/**
 * Keeps the data of blob uploads in progress.
 */
public interface UploadManager
{
  /**
   * Starts an upload with no data under a new uuid for the image name.
   */
  Upload startUpload(String name);

  /**
   * Null when the uuid is unknown or removed.
   */
  @Nullable
  Upload findUpload(String uuid);

  /**
   * Appends the data to the upload, refusing an unknown uuid.
   */
  Upload appendUpload(String uuid, InputStream data) throws IOException;

  void removeUpload(String uuid);
}
