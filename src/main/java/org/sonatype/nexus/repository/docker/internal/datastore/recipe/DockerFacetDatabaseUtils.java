package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.hash.Funnels;
import com.google.common.hash.Hasher;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.view.Content;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.DOCKER_DIGEST_ALGORITHM;

/**
 * Utilities of the datastore Docker facets.
 */
public final class DockerFacetDatabaseUtils
{
  private DockerFacetDatabaseUtils() {
    // empty
  }

  /**
   * The path of the asset named after the Docker Registry API path.
   */
  public static String assetPath(final String name) {
    // For example "v2/x" gives "/v2/x".
    return "/" + name;
  }

  /**
   * The V1 checksum of a layer: sha256 over its metadata, "\n", then its content.
   */
  public static DockerDigest calculateChecksum(final Content metadataContent, final Content layerContent)
      throws IOException
  {
    Hasher hasher = DOCKER_DIGEST_ALGORITHM.function().newHasher();
    // Both streams and the separator feed one hasher, so their order fixes the checksum.
    OutputStream output = Funnels.asOutputStream(hasher);
    try (InputStream in = metadataContent.openInputStream()) {
      ByteStreams.copy(in, output);
    }
    // Hashed as the single byte 0x0A between the two contents.
    hasher.putString("\n", StandardCharsets.UTF_8);
    try (InputStream in = layerContent.openInputStream()) {
      ByteStreams.copy(in, output);
    }
    return new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), hasher.hash().toString());
  }
}
