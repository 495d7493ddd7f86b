/*
 * Builds hosted Docker repositories for tests on datastore or orient storage. Every repository
 * made by one instance shares a single blob store named default, repository manager, search
 * service, data session supplier and manifest utility. repository attaches the storage facet, the
 * optional hosted facet and any extra facets, initialises the repository and registers it. Static
 * helpers compute digests, push blobs through the hosted facet's upload steps, build schema-2
 * image manifests and convert between text and bytes.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.hash.HashAlgorithmHelper;
import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.utils.HardLinkHelper;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacetImpl;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerAssetSearch;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerHostedFacetImpl;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.V2ManifestUtilImpl;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.mime.ContentValidator;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.repository.storage.AssetManager;
import org.sonatype.nexus.repository.storage.ContentValidatorSelector;
import org.sonatype.nexus.repository.storage.OrientHardLinkHelper;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.view.Content;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.DOCKER_DIGEST_ALGORITHM;

/**
 * The host's part, as the example does it: stand-in blob store, repository manager, search and data store, and hosted
 * Docker repositories with the real facets attached and initialised, on datastore or orient storage.
 */
public class TestHost
{
  public static final String MANIFEST_V2 = "application/vnd.docker.distribution.manifest.v2+json";

  /**
   * Named default to match the blobStoreName that repository writes into each storage
   * configuration.
   */
  public final BlobStore blobStore = new BlobStore("default");

  public final BlobStoreManager blobStoreManager = new BlobStoreManager();

  public final RepositoryManager repositoryManager = new RepositoryManager();

  public final SearchService searchService = new SearchService(repositoryManager);

  public final DataSessionSupplier dataSessionSupplier = new DataSessionSupplier();

  public final V2ManifestUtilImpl v2ManifestUtil = new V2ManifestUtilImpl();

  public final DatabaseInstance database = new DatabaseInstance();

  public TestHost() {
    // Registers the blob store so repositories can resolve it by name during init.
    blobStoreManager.add(blobStore);
  }

  public Repository hosted(final String name, final Facet... facets) throws Exception {
    // The hosted facet gets the shared manifest utility and search service, so repositories from
    // one instance share them.
    return repository(name, new HostedType(), new DockerContentFacetImpl(blobStoreManager, dataSessionSupplier),
        new DockerHostedFacetImpl(v2ManifestUtil, new DockerAssetSearch(searchService), new HashAlgorithmHelper(),
            new HardLinkHelper(), 8), facets);
  }

  /**
   * A hosted repository on orient storage, with the orient DockerHostedFacetImpl.
   */
  public Repository orientHosted(final String name, final Facet... facets) throws Exception {
    return repository(name, new HostedType(), new StorageFacet(database, blobStoreManager),
        new org.sonatype.nexus.repository.docker.internal.orient.DockerHostedFacetImpl(v2ManifestUtil,
            new AssetManager(Duration.ofHours(1)), new DockerAssetSearch(searchService), new OrientHardLinkHelper(),
            new HashAlgorithmHelper(), new ContentValidatorSelector(new ContentValidator()), 8), facets);
  }

  public Repository repository(final String name, final Type type, final Facet storage, final Facet hosted,
                               final Facet... facets) throws Exception
  {
    Configuration configuration = new Configuration();
    // Points storage at the blob store registered in the constructor.
    configuration.attributes("storage").set("blobStoreName", "default");
    Repository repository = new Repository(name, new Format("docker"), type, configuration);
    repository.attach(storage);
    // A null hosted facet is skipped, so storage-only repositories can be built.
    if (hosted != null) {
      repository.attach(hosted);
    }
    for (Facet facet : facets) {
      repository.attach(facet);
    }
    // Init runs after every facet is attached; DockerContentFacetImpl, for one, builds its
    // foreign-layer store in doInit from this configuration.
    repository.init();
    // Registered only after init returns, so a failing init leaves the manager unchanged.
    repositoryManager.add(repository);
    return repository;
  }

  public static DockerDigest digest(final byte[] bytes) throws IOException {
    // Hashes with the registry digest algorithm, so the value has the same sha256:<hex> form that
    // putBlob compares against.
    return new DockerDigest("sha256", Hashes.hash(DOCKER_DIGEST_ALGORITHM, new ByteArrayInputStream(bytes)).toString());
  }

  /**
   * Pushes the bytes as a blob, in two chunks, as a Docker client does.
   */
  public static DockerDigest push(final DockerHostedFacet registry, final String name, final byte[] bytes)
      throws IOException
  {
    DockerDigest digest = digest(bytes);
    Upload upload = registry.startUpload(name);
    // Splits at bytes.length / 2: for 5 bytes the chunks are bytes 0–1 and 2–4, and for a single
    // byte the first chunk is empty.
    registry.appendUpload(upload.getUuid(), new ByteArrayInputStream(bytes, 0, bytes.length / 2));
    registry.appendUpload(upload.getUuid(),
        new ByteArrayInputStream(bytes, bytes.length / 2, bytes.length - bytes.length / 2));
    // Completes with the digest of the whole array, the same value returned to the caller.
    registry.completeUpload(name, upload.getUuid(), digest);
    return digest;
  }

  /**
   * A schema-2 image manifest of the config and layers.
   */
  public static byte[] imageManifest(final DockerDigest config, final DockerDigest... layers) {
    // Config and layer digests are written in their string form; every size is fixed at 1
    // regardless of the real blob sizes.
    StringBuilder json = new StringBuilder("{\"schemaVersion\":2,\"mediaType\":\"" + MANIFEST_V2 + "\",")
        .append("\"config\":{\"mediaType\":\"application/vnd.docker.container.image.v1+json\",\"size\":1,")
        .append("\"digest\":\"").append(config).append("\"},\"layers\":[");
    for (int i = 0; i < layers.length; i++) {
      // A comma goes before every layer but the first, so no layers gives "layers":[].
      json.append(i > 0 ? "," : "")
          .append("{\"mediaType\":\"application/vnd.docker.image.rootfs.diff.tar.gzip\",\"size\":1,\"digest\":\"")
          .append(layers[i]).append("\"}");
    }
    return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] bytes(final String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  public static String read(final Content content) throws IOException {
    try (InputStream in = content.openInputStream()) {
      // Decodes as UTF-8, matching bytes, so reading a payload made from bytes("x") gives "x".
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
