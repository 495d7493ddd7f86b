package org.sonatype.nexus.repository.docker.internal;

import java.io.IOException;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Content;

/**
 * Reads, digests, validates and converts V2 manifests.
 */
public interface V2ManifestUtil
{
  /**
   * Parses a manifest; the content type is its media type where the manifest names none.
   */
  V2Manifest readManifest(InputStreamSupplier content, String name, @Nullable String contentType) throws IOException;

  /**
   * The sha256 digest of the manifest's bytes.
   */
  DockerDigest manifestDigest(InputStreamSupplier content) throws IOException;

  /**
   * Refuses a manifest that references what the repository does not hold: a blob with
   * {@link V2Exception.BlobNotFound}, a manifest of an index with {@link V2Exception.ManifestUnknownByDigest}.
   */
  void validateManifest(Repository repository, String name, @Nullable String tag, V2Manifest manifest);

  /**
   * Where schema 1 is asked for and the content is a schema-2 image manifest, a schema-1 manifest built from it and its
   * config; otherwise the content unchanged.
   */
  Content mayDowngrade(
      Content content,
      String name,
      String tag,
      V2Manifest.SchemaVersion schemaVersion,
      Repository repository) throws IOException;
}
