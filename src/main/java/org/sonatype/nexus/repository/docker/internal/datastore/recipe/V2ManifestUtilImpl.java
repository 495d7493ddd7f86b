package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.hash.Hashing;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.MediaType;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.DOCKER_DIGEST_ALGORITHM;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;

/**
 * Default {@link V2ManifestUtil}; it reads a repository's blobs and manifests through its {@link DockerHostedFacet},
 * so it serves both storages.
 */
@Named
@Singleton
public class V2ManifestUtilImpl
    implements V2ManifestUtil
{
  @Override
  public V2Manifest readManifest(final InputStreamSupplier content, final String name, @Nullable final String contentType)
      throws IOException
  {
    try (InputStream in = content.get()) {
      JsonNode json = mapper.readTree(in);
      // Empty input and non-object JSON, such as an array, are refused with IOException.
      if (json == null || !json.isObject()) {
        throw new IOException("manifest invalid: " + name + ": a JSON object is expected");
      }
      return new V2Manifest(json, contentType);
    }
  }

  @Override
  public DockerDigest manifestDigest(final InputStreamSupplier content) throws IOException {
    try (InputStream in = content.get()) {
      // Hashes the exact bytes, so any change of whitespace or key order changes the digest.
      return new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), Hashes.hash(DOCKER_DIGEST_ALGORITHM, in).toString());
    }
  }

  @Override
  public void validateManifest(
      final Repository repository,
      final String name,
      @Nullable final String tag,
      final V2Manifest manifest)
  {
    DockerHostedFacet hostedFacet = repository.facet(DockerHostedFacet.class);
    // An index's references are checked as manifests of the same name, anything else's as blobs;
    // each lookup throws where the reference is missing.
    boolean index = MediaType.IMAGE_INDEX.matches(manifest.getMediaType());
    for (DockerDigest digest : manifest.referencedDigests()) {
      if (index) {
        hostedFacet.getManifestByDigest(name, digest);
      }
      else {
        hostedFacet.getBlob(digest);
      }
    }
  }

  @Override
  public Content mayDowngrade(
      final Content content,
      final String name,
      final String tag,
      @Nullable final SchemaVersion schemaVersion,
      final Repository repository) throws IOException
  {
    // A null schema version also returns the content unchanged.
    if (schemaVersion != SchemaVersion.SCHEMA1) {
      return content;
    }
    V2Manifest manifest = readManifest(content::openInputStream, name, content.getContentType());
    // Only schema-2 image manifests with a config are converted; indexes and schema-1 manifests
    // pass unchanged.
    if (manifest.getSchemaVersion() != SchemaVersion.SCHEMA2 || !MediaType.IMAGE_MANIFEST.matches(manifest.getMediaType())
        || manifest.getConfig() == null) {
      return content;
    }
    JsonNode config;
    try (InputStream in = repository.facet(DockerHostedFacet.class).getBlob(manifest.getConfig()).openInputStream()) {
      config = mapper.readTree(in);
    }
    ObjectNode schema1 = mapper.createObjectNode()
        .put("schemaVersion", 1)
        .put("name", name)
        .put("tag", tag)
        .put("architecture", config.path("architecture").asText("amd64"));
    ArrayNode fsLayers = schema1.putArray("fsLayers");
    ArrayNode history = schema1.putArray("history");

    // v1 images, base layer first, each with an id chained from its layer and its parent's id
    List<DockerDigest> layers = manifest.getLayers();
    List<ObjectNode> images = new ArrayList<>();
    String parent = null;
    for (int i = 0; i < layers.size(); i++) {
      // Only the top layer, the last one, carries the full config, and only where the config is a
      // JSON object; lower layers start empty.
      ObjectNode image = i == layers.size() - 1 && config.isObject() ? ((ObjectNode) config.deepCopy())
          : mapper.createObjectNode();
      // Drops the rootfs and history fields.
      image.remove(List.of("rootfs", "history"));
      // The first id is sha256 of the layer digest; each next one is sha256 of "<layer digest>
      // <parent id>". The same layers in the same order always give the same ids.
      String id = Hashing.sha256().hashString(layers.get(i) + (parent == null ? "" : " " + parent),
          StandardCharsets.UTF_8).toString();
      image.put("id", id);
      if (parent != null) {
        image.put("parent", parent);
      }
      // Every image gets the config's created time.
      if (config.hasNonNull("created")) {
        image.set("created", config.get("created"));
      }
      images.add(image);
      parent = id;
    }
    // Schema 1 lists the top layer first, so fsLayers[0] and history[0] describe the last layer.
    for (int i = layers.size() - 1; i >= 0; i--) {
      fsLayers.addObject().put("blobSum", layers.get(i).toString());
      history.addObject().put("v1Compatibility", mapper.writeValueAsString(images.get(i)));
    }
    return new Content(new BytesPayload(mapper.writeValueAsBytes(schema1), V2Manifest.SCHEMA1_MEDIA_TYPE));
  }
}
