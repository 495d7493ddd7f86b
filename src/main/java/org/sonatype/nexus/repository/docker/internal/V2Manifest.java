package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A parsed Docker or OCI manifest: a schema-1 or schema-2 image manifest, or an image index.
 */
public class V2Manifest
{
  public static final String SCHEMA1_MEDIA_TYPE = "application/vnd.docker.distribution.manifest.v1+json";

  public enum SchemaVersion
  {
    SCHEMA1, SCHEMA2
  }

  private final JsonNode json;

  private final String mediaType;

  /**
   * @param contentType the type the manifest was read with, its media type where it names none
   */
  public V2Manifest(final JsonNode json, @Nullable final String contentType) {
    this.json = json;
    // getSchemaVersion reads json, so json must be set first. A schema-1 manifest always gets
    // SCHEMA1_MEDIA_TYPE, whatever it or the content type names.
    if (getSchemaVersion() == SchemaVersion.SCHEMA1) {
      this.mediaType = SCHEMA1_MEDIA_TYPE;
    }
    else {
      this.mediaType = json.hasNonNull("mediaType") ? json.get("mediaType").asText() : contentType;
    }
  }

  @Nullable
  public String getMediaType() {
    return mediaType;
  }

  public SchemaVersion getSchemaVersion() {
    // Any value other than 1, including a missing schemaVersion (asInt gives 0), counts as schema
    // 2.
    return json.path("schemaVersion").asInt() == 1 ? SchemaVersion.SCHEMA1 : SchemaVersion.SCHEMA2;
  }

  /**
   * The config blob of an image manifest.
   */
  @Nullable
  public DockerDigest getConfig() {
    return json.path("config").hasNonNull("digest") ? DockerDigest.parse(json.path("config").get("digest").asText())
        : null;
  }

  /**
   * The layers of an image manifest, base layer first; the fsLayers of a schema-1 manifest, as it lists them.
   */
  public List<DockerDigest> getLayers() {
    return getSchemaVersion() == SchemaVersion.SCHEMA1 ? digests("fsLayers", "blobSum") : digests("layers", "digest");
  }

  /**
   * The manifests of an image index.
   */
  public List<DockerDigest> getManifests() {
    return digests("manifests", "digest");
  }

  /**
   * Everything the manifest references: its config, layers but foreign ones (fetched from their urls, never
   * pushed) and manifests.
   */
  public List<DockerDigest> referencedDigests() {
    List<DockerDigest> digests = new ArrayList<>();
    DockerDigest config = getConfig();
    if (config != null) {
      digests.add(config);
    }
    List<DockerDigest> layers = getLayers();
    for (int i = 0; i < layers.size(); i++) {
      // The media type is read at the same index of "layers" as the digest, so getLayers must keep
      // the JSON order.
      if (!MediaType.FOREIGN_LAYER.matches(json.path("layers").path(i).path("mediaType").asText(null))) {
        digests.add(layers.get(i));
      }
    }
    digests.addAll(getManifests());
    return digests;
  }

  private List<DockerDigest> digests(final String list, final String field) {
    List<DockerDigest> digests = new ArrayList<>();
    // A missing list gives an empty result; an entry without the field passes null to
    // DockerDigest.parse. Order follows the JSON array.
    json.path(list).forEach(entry -> digests.add(DockerDigest.parse(entry.path(field).asText(null))));
    return digests;
  }
}
