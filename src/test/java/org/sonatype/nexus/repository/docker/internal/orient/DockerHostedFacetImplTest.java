/*
 * Exercises the hosted Docker registry facet on an Orient-backed hosted repository. It covers V2
 * manifest and blob push, pull and delete, the V1 images index, layer metadata, content, checksum,
 * ancestry and tags, the import methods, and the write policy with its separate setting for the
 * latest tag. Each test runs inside one unit of work that beginUnitOfWork opens and endUnitOfWork
 * closes, so facet calls and direct StorageTx queries share one transaction.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.IllegalOperationException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.docker.internal.V1Exception;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.transaction.UnitOfWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.sonatype.nexus.repository.docker.internal.TestHost.MANIFEST_V2;
import static org.sonatype.nexus.repository.docker.internal.TestHost.bytes;
import static org.sonatype.nexus.repository.docker.internal.TestHost.digest;
import static org.sonatype.nexus.repository.docker.internal.TestHost.imageManifest;
import static org.sonatype.nexus.repository.docker.internal.TestHost.push;
import static org.sonatype.nexus.repository.docker.internal.TestHost.read;
import static org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion.SCHEMA2;

public class DockerHostedFacetImplTest
{
  /**
   * Sixty-four characters, the length of a V1 image id; CHILD names ID as its parent in the
   * metadata built by the metadata helper.
   */
  private static final String ID = "a".repeat(64);

  private static final String CHILD = "b".repeat(64);

  /**
   * JUnit creates a new test instance for each test method, so each test gets its own TestHost and
   * a fresh repository from beginUnitOfWork.
   */
  private final TestHost host = new TestHost();

  private Repository repository;

  private DockerHostedFacet registry;

  @Before
  public void beginUnitOfWork() throws Exception {
    repository = host.orientHosted("orient");
    registry = repository.facet(DockerHostedFacet.class);
    UnitOfWork.begin(repository.facet(StorageFacet.class).txSupplier());
  }

  @After
  public void endUnitOfWork() {
    UnitOfWork.end();
  }

  /**
   * Pushes a config blob "{}" and a layer blob with the given text into "app", then builds a
   * manifest from the two returned digests. Different layer texts give manifests with different
   * digests, and deleteManifestAndBlob and writePolicySelection depend on that. The manifest bytes
   * themselves are not stored here.
   */
  private byte[] pushImage(final String layer) throws Exception {
    return imageManifest(push(registry, "app", bytes("{}")), push(registry, "app", bytes(layer)));
  }

  @Test
  public void v2PushAndPull() throws Exception {
    byte[] manifest = pushImage("layer");
    DockerDigest digest = digest(manifest);
    // Declared as application/json, yet the loop below expects MANIFEST_V2 back for tag app:1, so
    // the stored content type cannot simply be the payload's declared type.
    registry.putManifestByTag("app", "1", new BytesPayload(manifest, "application/json"), true);
    registry.putManifestByTag("app", "2", new BytesPayload(manifest, MANIFEST_V2), true);
    registry.putManifestByTag("lib", "1", new BytesPayload(manifest, MANIFEST_V2), true);

    // Reads by tag, by digest in "app" and by digest in "other", a repository name nothing was
    // pushed under. All three must return the same bytes, content type and Docker-Content-Digest,
    // so a digest lookup is expected to succeed outside the repository name the manifest was
    // tagged under.
    for (Content content : new Content[]{registry.getManifestByTag("app", "1", SCHEMA2),
        registry.getManifestByDigest("app", digest), registry.getManifestByDigest("other", digest)}) {
      assertEquals(new String(manifest, "UTF-8"), read(content));
      assertEquals(MANIFEST_V2, content.getContentType());
      assertEquals(digest.toString(), content.getAttributes().get("Docker-Content-Digest"));
    }
    // Tags come back as 1 then 2, and the catalog lists app and lib, the only names given tags
    // above.
    assertEquals("{\"name\":\"app\",\"tags\":[\"1\",\"2\"]}", read(registry.getTagList("app")));
    assertEquals("{\"repositories\":[\"app\",\"lib\"]}", read(registry.getCatalog()));
    // A blob is fetched by the digest of its own bytes, here the layer pushed by pushImage.
    assertEquals("layer", read(registry.getBlob(digest(bytes("layer")))));
  }

  @Test
  public void deleteManifestAndBlob() throws Exception {
    byte[] manifest = pushImage("layer");
    DockerDigest digest = digest(manifest);
    registry.putManifestByTag("app", "1", new BytesPayload(manifest, MANIFEST_V2), true);
    // Tag 2 points to a manifest with a different layer, so it must survive the delete of the
    // first manifest's digest.
    registry.putManifestByTag("app", "2", new BytesPayload(pushImage("other"), MANIFEST_V2), true);

    // Deleting by digest removes the manifest and also tag 1, which pointed to it; the tag list
    // then holds only 2.
    registry.deleteManifest("app", digest);
    assertThrows(V2Exception.ManifestUnknownByDigest.class, () -> registry.getManifestByDigest("app", digest));
    assertThrows(V2Exception.ManifestUnknownByTag.class, () -> registry.getManifestByTag("app", "1", SCHEMA2));
    assertEquals("{\"name\":\"app\",\"tags\":[\"2\"]}", read(registry.getTagList("app")));
    registry.putManifestByTag("lib", "1", new BytesPayload(manifest, MANIFEST_V2), true);
    // The same manifest is stored again under "lib", yet deleting it under "app" still throws
    // ManifestUnknownByDigest, and lib:1 is left in place.
    assertThrows(V2Exception.ManifestUnknownByDigest.class, () -> registry.deleteManifest("app", digest));
    assertEquals("{\"name\":\"lib\",\"tags\":[\"1\"]}", read(registry.getTagList("lib")));

    registry.deleteBlob(digest(bytes("layer")));
    assertThrows(V2Exception.BlobNotFound.class, () -> registry.getBlob(digest(bytes("layer"))));
    // A second delete of the same blob throws BlobNotFound instead of succeeding silently.
    assertThrows(V2Exception.BlobNotFound.class, () -> registry.deleteBlob(digest(bytes("layer"))));
  }

  @Test
  public void v1PushAndPull() throws Exception {
    registry.putImagesIndex("app", json("[{\"id\":\"" + ID + "\"}]"));
    registry.putImagesIndex("app", json("[{\"id\":\"" + CHILD + "\"}]"));
    // The two index puts merge, and entries come back in the order they were put.
    assertEquals("[{\"id\":\"" + ID + "\"},{\"id\":\"" + CHILD + "\"}]", read(registry.getImagesIndex("app")));

    // Child metadata is refused while its parent has no metadata.
    assertThrows(V1Exception.InvalidLayerMetadata.class, () -> registry.putLayerMetadata(CHILD, metadata(CHILD, ID)));
    String metadata = "{\"id\":\"" + ID + "\",\"os\":\"linux\",\"architecture\":\"arm64\"}";
    registry.putLayerMetadata(ID, json(metadata));
    // Still refused after the parent's metadata is stored, because the parent has no content or
    // accepted checksum yet.
    assertThrows(V1Exception.InvalidLayerMetadata.class, () -> registry.putLayerMetadata(CHILD, metadata(CHILD, ID)));
    // Metadata cannot be read until a checksum for the layer has been accepted.
    assertThrows(V1Exception.ImageNotFound.class, () -> registry.getLayerMetadata(ID));
    registry.putLayerContent(ID, new StringPayload("base", "application/octet-stream"));
    assertThrows(V1Exception.InvalidChecksum.class, () -> registry.doPutLayerChecksum(ID, "sha256:0"));
    // The expected checksum is the digest of the metadata JSON, a newline, then the layer content;
    // for ID that is the metadata followed by "\nbase".
    String checksum = digest(bytes(metadata + "\nbase")).toString();
    registry.doPutLayerChecksum(ID, checksum);
    Content layerMetadata = registry.getLayerMetadata(ID);
    assertEquals(checksum, layerMetadata.getAttributes().get("X-Docker-Checksum-Payload"));
    // X-Docker-Size is the content length: "base" is 4 bytes.
    assertEquals(4L, layerMetadata.getAttributes().get("X-Docker-Size"));
    assertEquals("base", read(registry.getLayerContent(ID)));
    StorageTx tx = UnitOfWork.currentTx();
    // Reads the stored metadata asset directly to check that its architecture and os fields were
    // copied into the asset's format attributes as arch and os.
    NestedAttributesMap platform = tx.findAssetWithProperty("name", "v1/images/" + ID + "/json",
        tx.findBucket(repository)).formatAttributes();
    assertEquals("arm64/linux", platform.get("arch") + "/" + platform.get("os"));

    registry.putLayerMetadata(CHILD, metadata(CHILD, ID));
    registry.putLayerContent(CHILD, new StringPayload("child", "application/octet-stream"));
    // The child's checksum uses the same layout: its metadata text, "\n", then "child".
    registry.doPutLayerChecksum(CHILD, digest(bytes(read(metadata(CHILD, ID)) + "\nchild")).toString());
    // Ancestry lists the layer itself first, then its parent.
    assertEquals("[\"" + CHILD + "\",\"" + ID + "\"]", read(registry.getLayerAncestry(CHILD)));

    // getTag returns the image id as a JSON string, and getTags maps each tag name to its id.
    registry.putTag("app", "1", Map.of("os", "linux"), json("\"" + CHILD + "\""));
    assertEquals("\"" + CHILD + "\"", read(registry.getTag("app", "1")));
    assertEquals("{\"1\":\"" + CHILD + "\"}", read(registry.getTags("app")));
  }

  @Test
  public void imports() throws Exception {
    // The manifest refers to a config and a layer that were never pushed in this test, yet the
    // import on the next lines succeeds.
    byte[] manifest = imageManifest(digest(bytes("{}")), digest(bytes("absent")));
    DockerDigest digest = digest(manifest);
    // A digest that does not match the manifest bytes is rejected with DigestInvalid.
    assertThrows(V2Exception.DigestInvalid.class,
        () -> registry.importManifestByDigest("app", digest(bytes("x")), new BytesPayload(manifest, MANIFEST_V2)));
    registry.importManifestByDigest("app", digest, new BytesPayload(manifest, MANIFEST_V2));
    registry.importManifestByTag("app", "1", new BytesPayload(manifest, MANIFEST_V2));
    assertEquals(new String(manifest, "UTF-8"), read(registry.getManifestByDigest("app", digest)));
    assertEquals(new String(manifest, "UTF-8"), read(registry.getManifestByTag("app", "1", SCHEMA2)));

    File file = File.createTempFile("layer", ".tar.gz");
    // The temp file is removed when the JVM exits, because nothing deletes it earlier.
    file.deleteOnExit();
    Files.write(file.toPath(), bytes("from file"));
    registry.importV1ImagesIndex("app", json("[{\"id\":\"" + ID + "\"}]"));
    registry.importV1LayerMetadata(ID, json("{\"id\":\"" + ID + "\"}"));
    // Unlike putLayerMetadata, this import accepts child metadata even though the parent has no
    // content or checksum.
    registry.importV1LayerMetadata(CHILD, metadata(CHILD, ID));
    registry.importV1LayerContent(ID, new StringPayload("content", "application/octet-stream"));
    // The payload is empty, and the content read back below is "from file", so the bytes come from
    // the file.
    registry.importV1LayerContent(CHILD, new StringPayload("", "application/octet-stream"), file);
    registry.importV1Tag("app", "1", json("\"" + ID + "\""));
    assertEquals("[{\"id\":\"" + ID + "\"}]", read(registry.getImagesIndex("app")));
    // Imported metadata can be read without a checksum step, unlike the push path, where
    // getLayerMetadata threw ImageNotFound.
    assertEquals(read(metadata(CHILD, ID)), read(registry.getLayerMetadata(CHILD)));
    assertEquals("content", read(registry.getLayerContent(ID)));
    assertEquals("from file", read(registry.getLayerContent(CHILD)));
    assertEquals("{\"1\":\"" + ID + "\"}", read(registry.getTags("app")));

    DockerDigest blob = digest(bytes("from file"));
    // The returned object's digest must equal the digest given, which is the digest of the file's
    // bytes.
    assertEquals(blob.toString(), registry.importBlob("app", file, blob).getDigest());
    assertEquals("from file", read(registry.getBlob(blob)));
  }

  @Test
  public void writePolicySelection() throws Exception {
    // Replaces the storage settings: ALLOW_ONCE allows a tag to be written only once, and
    // latestPolicy true makes an exception for "latest".
    Configuration configuration = new Configuration();
    configuration.attributes("storage").set("blobStoreName", "default");
    configuration.attributes("storage").set("writePolicy", "ALLOW_ONCE");
    configuration.attributes("storage").set("latestPolicy", true);
    repository.update(configuration);

    byte[] first = pushImage("one");
    byte[] second = pushImage("two");
    registry.putManifestByTag("app", "1", new BytesPayload(first, MANIFEST_V2), true);
    // A second manifest under the existing tag 1 is refused with IllegalOperationException.
    assertThrows(IllegalOperationException.class,
        () -> registry.putManifestByTag("app", "1", new BytesPayload(second, MANIFEST_V2), true));
    registry.putManifestByTag("app", "latest", new BytesPayload(first, MANIFEST_V2), true);
    // The same overwrite under "latest" is allowed because latestPolicy is set.
    registry.putManifestByTag("app", "latest", new BytesPayload(second, MANIFEST_V2), true);
    // Tag 1 still holds the first manifest while latest now holds the second, so their contents
    // differ.
    assertNotEquals(read(registry.getManifestByTag("app", "1", SCHEMA2)),
        read(registry.getManifestByTag("app", "latest", SCHEMA2)));
  }

  private static StringPayload json(final String json) {
    return new StringPayload(json, "application/json");
  }

  /**
   * Builds V1 layer metadata that names its parent; its text is also the metadata part of the
   * child's checksum.
   */
  private static Content metadata(final String id, final String parent) {
    return new Content(json("{\"id\":\"" + id + "\",\"parent\":\"" + parent + "\"}"));
  }
}
