package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Media types of Docker and OCI manifests, and of the foreign layers that clients fetch from their urls.
 */
public enum MediaType
{
  IMAGE_MANIFEST("application/vnd.docker.distribution.manifest.v2+json", "application/vnd.oci.image.manifest.v1+json"),
  IMAGE_INDEX("application/vnd.docker.distribution.manifest.list.v2+json", "application/vnd.oci.image.index.v1+json"),
  /**
   * Foreign layers are not stored by the registry, because clients fetch them from their urls.
   */
  FOREIGN_LAYER("application/vnd.docker.image.rootfs.foreign.diff.tar.gzip",
      "application/vnd.oci.image.layer.nondistributable.v1.tar",
      "application/vnd.oci.image.layer.nondistributable.v1.tar+gzip",
      "application/vnd.oci.image.layer.nondistributable.v1.tar+zstd");

  private final List<String> types;

  MediaType(final String... types) {
    this.types = List.of(types);
  }

  /**
   * Whether the content type, without its parameters, is one of this kind's.
   */
  public boolean matches(@Nullable final String contentType) {
    // Parameters after ";" are dropped, so "application/vnd.oci.image.manifest.v1+json;
    // charset=utf-8" matches IMAGE_MANIFEST. Comparison is case-sensitive.
    return contentType != null && types.contains(contentType.split(";")[0].trim());
  }
}
