/*
 * Unchecked errors of the Docker Registry V2 API. Each subclass fixes the registry error code and
 * builds its message from the digest, upload id, name or tag involved. Callers read the code with
 * getCode to report it alongside the message.
 */
package org.sonatype.nexus.repository.docker.internal;

/**
 * Docker Registry HTTP API V2 errors, with the registry's error codes.
 */
public class V2Exception
    extends RuntimeException
{
  /**
   * Two subclasses share MANIFEST_UNKNOWN, so the code alone does not tell a tag lookup from a
   * digest lookup.
   */
  private final String code;

  /**
   * Protected, so instances come only from subclasses, each with its fixed code.
   */
  protected V2Exception(final String code, final String message) {
    super(message);
    this.code = code;
  }

  /**
   * The registry's error code.
   */
  public String getCode() {
    return code;
  }

  public static class BlobNotFound
      extends V2Exception
  {
    public BlobNotFound(final DockerDigest digest) {
      super("BLOB_UNKNOWN", "blob unknown to registry: " + digest);
    }
  }

  public static class BlobUploadUnknown
      extends V2Exception
  {
    public BlobUploadUnknown(final String uuid) {
      super("BLOB_UPLOAD_UNKNOWN", "blob upload unknown to registry: " + uuid);
    }
  }

  public static class DigestInvalid
      extends V2Exception
  {
    public DigestInvalid(final String message) {
      super("DIGEST_INVALID", message);
    }
  }

  public static class ManifestUnknownByDigest
      extends V2Exception
  {
    public ManifestUnknownByDigest(final String name, final DockerDigest digest) {
      super("MANIFEST_UNKNOWN", "manifest unknown: " + name + "@" + digest);
    }
  }

  public static class ManifestUnknownByTag
      extends V2Exception
  {
    public ManifestUnknownByTag(final String name, final String tag) {
      // For name "library/app" and tag "latest" the message ends "library/app:latest"; the
      // by-digest form joins with "@" instead.
      super("MANIFEST_UNKNOWN", "manifest unknown: " + name + ":" + tag);
    }
  }

  public static class NameUnknown
      extends V2Exception
  {
    public NameUnknown(final String name) {
      super("NAME_UNKNOWN", "repository name not known to registry: " + name);
    }
  }
}
