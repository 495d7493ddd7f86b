/*
 * Checks that the restore facet rebuilds each kind of Docker asset in an Orient-backed hosted
 * repository. Each blob is created in the current transaction and handed to a restore method with
 * its asset path and, where the method takes them, the repository name, image id or tag. The
 * results are then read back through the hosted facet's ordinary V2 and V1 lookups.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import java.io.ByteArrayInputStream;

import org.junit.After;
import org.junit.Test;
import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.DockerRestoreFacet;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.TestHost.MANIFEST_V2;
import static org.sonatype.nexus.repository.docker.internal.TestHost.bytes;
import static org.sonatype.nexus.repository.docker.internal.TestHost.digest;
import static org.sonatype.nexus.repository.docker.internal.TestHost.imageManifest;
import static org.sonatype.nexus.repository.docker.internal.TestHost.read;
import static org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion.SCHEMA2;

public class DockerRestoreFacetImplTest
{
  private static final String ID = "a".repeat(64);

  /**
   * The unit of work begins inside the test, so it is ended here, where it also runs when an
   * assertion fails.
   */
  @After
  public void endUnitOfWork() {
    UnitOfWork.end();
  }

  /**
   * Requires a unit of work already begun. The content stream and the hashes come from two
   * separate streams over the same bytes, computed with the registry's HASH_ALGORITHMS.
   * OrientDockerReplicationFacetTest uses this helper as well.
   */
  static AssetBlob assetBlob(final String text, final String contentType) throws Exception {
    StorageTx tx = UnitOfWork.currentTx();
    return tx.createBlob(() -> new ByteArrayInputStream(bytes(text)),
        Hashes.hash(HASH_ALGORITHMS, new ByteArrayInputStream(bytes(text))), contentType);
  }

  @Test
  public void restoredAssetsAreFoundAndRead() throws Exception {
    TestHost host = new TestHost();
    // The restore facet is built with the host's manifest utility and added to the repository in
    // place of a default.
    Repository repository = host.orientHosted("orient", new DockerRestoreFacetImpl(host.v2ManifestUtil));
    UnitOfWork.begin(repository.facet(StorageFacet.class).txSupplier());
    DockerRestoreFacet restore = repository.facet(DockerRestoreFacet.class);
    DockerHostedFacet registry = repository.facet(DockerHostedFacet.class);
    DockerDigest config = digest(bytes("{}"));
    String manifest = new String(imageManifest(config), "UTF-8");
    // The manifest path ends in the digest of its own text, which is what getManifestByDigest
    // looks it up by below.
    String byDigest = "v2/app/manifests/" + digest(bytes(manifest));
    String image = "v1/images/" + ID;

    restore.restoreV2Blob("v2/-/blobs/" + config, assetBlob("{}", "application/json"));
    restore.restoreV2Manifest(byDigest, assetBlob(manifest, MANIFEST_V2), "app");
    // Tags take no path: the repository name and tag are passed, and the tag lookup below must
    // resolve to the same manifest.
    restore.restoreV2Tag(assetBlob(manifest, MANIFEST_V2), "app", "1.0");
    restore.restoreV1Image("v1/repositories/app/images", assetBlob("[]", "application/json"));
    restore.restoreV1LayerMetadata(image + "/json", assetBlob("{\"id\":\"" + ID + "\"}", "application/json"), ID, "app");
    // No checksum step is run for the restored layer, yet getLayerContent below must return its
    // bytes.
    restore.restoreV1LayerContent(image + "/layer", assetBlob("layer", "application/gzip"), ID, "app");
    restore.restoreV1Tag("v1/repositories/app/tags/1.0", assetBlob("\"" + ID + "\"", "application/json"), "app", "1.0");

    // The manifest asset must be found under exactly the path it was restored with.
    assertNotNull(restore.findAsset(repository, byDigest));
    assertEquals("{}", read(registry.getBlob(config)));
    assertEquals(manifest, read(registry.getManifestByDigest("app", digest(bytes(manifest)))));
    assertEquals(manifest, read(registry.getManifestByTag("app", "1.0", SCHEMA2)));
    assertEquals("{\"name\":\"app\",\"tags\":[\"1.0\"]}", read(registry.getTagList("app")));
    assertEquals("[]", read(registry.getImagesIndex("app")));
    assertEquals("layer", read(registry.getLayerContent(ID)));
    assertEquals("\"" + ID + "\"", read(registry.getTag("app", "1.0")));
  }
}
