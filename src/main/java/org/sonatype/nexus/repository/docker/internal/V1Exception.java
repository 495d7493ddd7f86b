/*
 * Unchecked errors of the V1 API, each carrying a fixed registry error code such as
 * IMAGE_NOT_FOUND next to its message. Each subclass sets its own code. The no-argument
 * constructors, where present, supply a default message, so callers choose only the wording.
 */
package org.sonatype.nexus.repository.docker.internal;

/**
 * Docker Registry V1 API errors.
 */
public class V1Exception
    extends RuntimeException
{
  /**
   * Fixed per subclass, independent of the message text.
   */
  private final String code;

  /**
   * Protected, so a code is only ever chosen by a subclass.
   */
  protected V1Exception(final String code, final String message) {
    super(message);
    this.code = code;
  }

  /**
   * The registry's error code.
   */
  public String getCode() {
    return code;
  }

  public static class ImageAlreadyExists
      extends V1Exception
  {
    public ImageAlreadyExists() {
      this("Image already exists");
    }

    public ImageAlreadyExists(final String message) {
      super("IMAGE_ALREADY_EXISTS", message);
    }
  }

  public static class ImageNotFound
      extends V1Exception
  {
    public ImageNotFound() {
      this("Image not found");
    }

    public ImageNotFound(final String message) {
      super("IMAGE_NOT_FOUND", message);
    }
  }

  public static class ImagesNotFound
      extends V1Exception
  {
    public ImagesNotFound() {
      this("Images index not found");
    }

    public ImagesNotFound(final String message) {
      super("IMAGES_NOT_FOUND", message);
    }
  }

  /**
   * Needs a message; there is no default.
   */
  public static class InvalidChecksum
      extends V1Exception
  {
    public InvalidChecksum(final String message) {
      super("INVALID_CHECKSUM", message);
    }
  }

  public static class InvalidLayerMetadata
      extends V1Exception
  {
    public InvalidLayerMetadata(final String message) {
      super("INVALID_LAYER_METADATA", message);
    }
  }

  /**
   * Has only the fixed message; no other text can be given.
   */
  public static class RepositoryNotFound
      extends V1Exception
  {
    public RepositoryNotFound() {
      super("REPOSITORY_NOT_FOUND", "Repository not found");
    }
  }

  public static class TagNotFound
      extends V1Exception
  {
    public TagNotFound() {
      this("Tag not found");
    }

    public TagNotFound(final String message) {
      super("TAG_NOT_FOUND", message);
    }
  }
}
