/*
 * Stand-in for Nexus Repository Manager's OrientHardLinkHelper: takes a file on this machine into the blob store as
 * an AssetBlob (a copy here, where the host makes a hard link), typed as given or as its content shows.
 */
package org.sonatype.nexus.repository.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.common.hash.HashAlgorithm;

public class OrientHardLinkHelper
{
  public AssetBlob ingestHardLink(final StorageTx tx, final File file, final Map<HashAlgorithm, HashCode> checksums)
      throws IOException
  {
    return ingestHardLink(tx, file, checksums, null);
  }

  public AssetBlob ingestHardLink(
      final StorageTx tx,
      final File file,
      final Map<HashAlgorithm, HashCode> checksums,
      @Nullable final String contentType) throws IOException
  {
    return tx.createBlob(() -> Files.newInputStream(file.toPath()), checksums, contentType);
  }
}
