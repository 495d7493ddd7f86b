/*
 * Helpers shared by the Docker facets. They build asset paths for V2 blobs, manifests and tags and
 * for V1 images, layers and tags. JSON readers turn malformed V1 documents into the matching
 * V1Exception, validators check tags and layer ids, and a sha256 check compares content against a
 * digest. All readers go through readJson, which maps unparsable JSON to null so that each caller
 * raises its own error.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.docker.internal.V1Exception.ImageNotFound;
import org.sonatype.nexus.repository.docker.internal.V1Exception.ImagesNotFound;
import org.sonatype.nexus.repository.docker.internal.V1Exception.InvalidLayerMetadata;
import org.sonatype.nexus.repository.docker.internal.V1Exception.TagNotFound;
import org.sonatype.nexus.repository.docker.internal.V2Exception.DigestInvalid;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;

/**
 * Names, parsers and validators shared by the Docker facets.
 */
public final class DockerFacetUtils
{
  public static final HashAlgorithm DOCKER_DIGEST_ALGORITHM = HashAlgorithm.SHA256;

  public static final List<HashAlgorithm> HASH_ALGORITHMS = List.of(HashAlgorithm.SHA256, HashAlgorithm.SHA1);

  /**
   * One ObjectMapper, used by the readers here and by other classes that import it, for reading
   * and writing manifests and V1 JSON.
   */
  public static final ObjectMapper mapper = new ObjectMapper();

  private static final Pattern LAYER_ID = Pattern.compile("[a-f0-9]{64}");

  /**
   * A tag starts with a letter, digit or underscore and has at most 128 characters. A colon is not
   * allowed, so a tag path never looks like a digest path such as v2/app/manifests/sha256:<hex>.
   */
  private static final Pattern TAG_NAME = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}");

  private DockerFacetUtils() {
    // empty
  }

  /**
   * Blobs sit under the fixed segment "-" instead of an image name, so the same path, for example
   * v2/-/blobs/sha256:<hex>, serves every image name.
   */
  public static String blobName(final DockerDigest digest) {
    return "v2/-/blobs/" + digest;
  }

  /**
   * Manifests by digest and tags share the v2/NAME/manifests/ prefix and differ only in the last
   * segment, which is a digest or a tag.
   */
  public static String manifestName(final String name, final DockerDigest digest) {
    return "v2/" + name + "/manifests/" + digest;
  }

  public static String tagName(final String name, final String tag) {
    return "v2/" + name + "/manifests/" + tag;
  }

  public static String v1imagesIndexName(final String name) {
    return "v1/repositories/" + name + "/images";
  }

  public static String v1layerMetadataName(final String layerId) {
    return "v1/images/" + layerId + "/json";
  }

  public static String v1layerContentName(final String layerId) {
    return "v1/images/" + layerId + "/layer";
  }

  public static String v1tagName(final String name, final String tag) {
    return "v1/repositories/" + name + "/tags/" + tag;
  }

  /**
   * Reads a V1 images index, a JSON array of objects.
   */
  public static List<Map<String, Object>> readImagesIndex(final InputStreamSupplier content) throws IOException {
    // Unparsable JSON (null from readJson), a non-array, or any non-object element ends as
    // ImagesNotFound; an empty array [] passes and yields an empty list.
    JsonNode index = readJson(content);
    if (index == null || !index.isArray() ||
        !StreamSupport.stream(index.spliterator(), false).allMatch(JsonNode::isObject)) {
      throw new ImagesNotFound("Invalid images index: a JSON array of objects is expected");
    }
    return mapper.convertValue(index, new TypeReference<List<Map<String, Object>>>() { });
  }

  /**
   * Reads V1 layer metadata, a JSON object.
   */
  public static Map<String, Object> readLayerMetadata(final InputStreamSupplier content) throws IOException {
    JsonNode metadata = readJson(content);
    if (metadata == null || !metadata.isObject()) {
      throw new InvalidLayerMetadata("Invalid layer metadata: a JSON object is expected");
    }
    return mapper.convertValue(metadata, new TypeReference<Map<String, Object>>() { });
  }

  /**
   * Reads the layer id a V1 tag points to, a JSON string.
   */
  public static String readLayerId(final InputStreamSupplier content) throws IOException {
    // A JSON string gives its text. Any other JSON, such as the number 5 or an object, gives null,
    // which validateLayerId then refuses with ImageNotFound.
    JsonNode layerId = readJson(content);
    String id = layerId != null && layerId.isTextual() ? layerId.asText() : null;
    validateLayerId(id);
    return id;
  }

  public static void validateLayerId(@Nullable final String layerId) {
    if (layerId == null || !LAYER_ID.matcher(layerId).matches()) {
      throw new ImageNotFound("Invalid image id: " + layerId);
    }
  }

  public static void validateTagName(@Nullable final String tag) {
    if (tag == null || !TAG_NAME.matcher(tag).matches()) {
      throw new TagNotFound("Invalid tag name: " + tag);
    }
  }

  /**
   * Reads the stream to its end, refusing content whose hash is not the digest.
   */
  public static void validateContentDigest(final InputStream content, final DockerDigest digest) throws IOException {
    // The algorithm is checked before the stream is touched, so an unsupported algorithm fails
    // without reading; only a supported one hashes the stream to its end.
    if (!DOCKER_DIGEST_ALGORITHM.name().equals(digest.getAlgorithm())) {
      throw new DigestInvalid("Unsupported digest algorithm: " + digest);
    }
    String actual = Hashes.hash(DOCKER_DIGEST_ALGORITHM, content).toString();
    if (!actual.equals(digest.getHex())) {
      throw new DigestInvalid("digest mismatch: expected " + digest + ", got sha256:" + actual);
    }
  }

  /**
   * The same manifest bytes and attributes with that content type and the Docker-Content-Digest of the bytes.
   */
  public static Content createDockerManifestContent(final Content content, @Nullable final String contentType) {
    // The new Content reads its bytes through the source's openInputStream, so the source must be
    // readable more than once: it is opened here to hash and again by whoever reads the result.
    Content manifest = new Content(content, new StreamPayload(content::openInputStream, content.getSize(), contentType));
    try (InputStream in = content.openInputStream()) {
      manifest.getAttributes().set("Docker-Content-Digest",
          new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), Hashes.hash(DOCKER_DIGEST_ALGORITHM, in).toString())
              .toString());
    }
    catch (IOException e) {
      // The IOException is wrapped as unchecked because this method declares no checked
      // exceptions.
      throw new UncheckedIOException(e);
    }
    return manifest;
  }

  @Nullable
  private static JsonNode readJson(final InputStreamSupplier content) throws IOException {
    try (InputStream in = content.get()) {
      return mapper.readTree(in);
    }
    catch (JsonProcessingException e) {
      return null;
    }
  }
}
