/*
 * Sets up a hosted Docker repository in process, then acts as a client. It uploads a config file
 * and layer files as blobs, builds a schema 2 image manifest that names them, stores the manifest
 * under a tag, and prints what the registry returns. main drives the run. createHostedRepository
 * wires the blob store, data store, search and the two Docker facets; push hashes and uploads one
 * file and returns its descriptor; read drains a Content as UTF-8 text. Every blob is pushed
 * before the manifest that refers to it.
 */
package org.sonatype.nexus.repository.docker.example;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.hash.HashAlgorithmHelper;
import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.utils.HardLinkHelper;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacetImpl;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerAssetSearch;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerHostedFacetImpl;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.V2ManifestUtilImpl;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.DOCKER_DIGEST_ALGORITHM;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;

/**
 * Does the host's part for a hosted Docker repository on the stand-ins for Nexus Repository Manager, then pushes an
 * image to it and pulls it back, as a Docker client would.
 *
 * Arguments: NAME TAG CONFIG_FILE LAYER_FILE...
 */
public class DockerRegistryExample
{
  /**
   * Arguments are the image name, the tag, the config file and then one or more layer files. With
   * fewer than four, the usage goes to standard error and nothing is created.
   */
  public static void main(final String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("usage: DockerRegistryExample NAME TAG CONFIG_FILE LAYER_FILE...");
      return;
    }
    String name = args[0];
    String tag = args[1];
    DockerHostedFacet registry = createHostedRepository("docker-hosted").facet(DockerHostedFacet.class);
    BaseUrlHolder.set("http://localhost:8081/repository/docker-hosted");

    // The manifest is written by hand as JSON: schemaVersion 2 with the schema 2 manifest media
    // type, then a config descriptor and a layers array filled from push.
    ObjectNode manifest = mapper.createObjectNode()
        .put("schemaVersion", 2)
        .put("mediaType", "application/vnd.docker.distribution.manifest.v2+json");
    manifest.set("config", push(registry, name, new File(args[2]), "application/vnd.docker.container.image.v1+json"));
    ArrayNode layers = manifest.putArray("layers");
    // Layers keep the order given on the command line, and in an image manifest that order is the
    // order in which layers are applied, base first.
    for (int i = 3; i < args.length; i++) {
      layers.add(push(registry, name, new File(args[i]), "application/vnd.docker.image.rootfs.diff.tar.gzip"));
    }
    // The payload's content type is the manifest's own mediaType, and verifyManifest is true,
    // unlike the imports that skip checking references, which is why the config and layer blobs
    // were uploaded first.
    Content stored = registry.putManifestByTag(name, tag,
        new BytesPayload(mapper.writeValueAsBytes(manifest), manifest.get("mediaType").asText()), true);

    // Docker-Content-Digest is the attribute under which createDockerManifestContent records a
    // manifest's digest in algorithm:hex form.
    System.out.println("digest: " + stored.getAttributes().get("Docker-Content-Digest"));
    System.out.println("tags: " + read(registry.getTagList(name)));
    System.out.println("catalog: " + read(registry.getCatalog()));
    Content pulled = registry.getManifestByTag(name, tag, SchemaVersion.SCHEMA2);
    System.out.println("manifest (" + pulled.getContentType() + "): " + read(pulled));
  }

  /**
   * The host's part: the blob store, repository manager, search and data store, and a hosted repository with the
   * Docker facets attached and initialised.
   */
  private static Repository createHostedRepository(final String repositoryName) throws Exception {
    // The blob store's name matches the blobStoreName set in the storage attributes below; the two
    // names have to stay equal.
    BlobStoreManager blobStoreManager = new BlobStoreManager();
    blobStoreManager.add(new BlobStore("default"));
    RepositoryManager repositoryManager = new RepositoryManager();
    SearchService searchService = new SearchService(repositoryManager);
    DataSessionSupplier dataSessionSupplier = new DataSessionSupplier();

    Configuration configuration = new Configuration();
    configuration.attributes("storage").set("blobStoreName", "default");
    Repository repository = new Repository(repositoryName, new Format("docker"), new HostedType(), configuration);
    // Both facets are attached before init, so init runs with the content facet and the hosted
    // facet already in place.
    repository.attach(new DockerContentFacetImpl(blobStoreManager, dataSessionSupplier));
    repository.attach(new DockerHostedFacetImpl(new V2ManifestUtilImpl(), new DockerAssetSearch(searchService),
        new HashAlgorithmHelper(), new HardLinkHelper(), 64));
    repository.init();
    repositoryManager.add(repository);
    return repository;
  }

  /**
   * Uploads the file as a blob and gives the manifest's descriptor of it.
   */
  private static ObjectNode push(
      final DockerHostedFacet registry,
      final String name,
      final File file,
      final String mediaType) throws IOException
  {
    // The file is read twice: first to compute its digest locally, then to upload it.
    // completeUpload gets that digest and refuses data of another digest, so a file that changes
    // between the two reads fails the push.
    DockerDigest digest;
    try (InputStream in = Files.newInputStream(file.toPath())) {
      digest = new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), Hashes.hash(DOCKER_DIGEST_ALGORITHM, in).toString());
    }
    Upload upload = registry.startUpload(name);
    try (InputStream in = Files.newInputStream(file.toPath())) {
      registry.appendUpload(upload.getUuid(), in);
    }
    // The returned descriptor has mediaType, size and digest in algorithm:hex form; size comes
    // from file.length(), not from the upload.
    registry.completeUpload(name, upload.getUuid(), digest);
    return mapper.createObjectNode()
        .put("mediaType", mediaType)
        .put("size", file.length())
        .put("digest", digest.toString());
  }

  /**
   * Reads the whole content into memory and decodes it as UTF-8, closing the stream even when
   * reading fails.
   */
  private static String read(final Content content) throws IOException {
    try (InputStream in = content.openInputStream()) {
      return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
    }
  }
}
