/*
 * Exercises the hosted v2 registry facet on a TestHost repository: chunked blob uploads, manifest
 * push and pull by tag and digest, OCI indexes, foreign layers, tag lists and catalog, deletion,
 * schema 1 downgrade and imports. Helpers push blobs through the registry and build schema 2
 * manifests from their digests with TestHost.imageManifest. tag stores a manifest under a name and
 * tag, and assertPulled checks the body, content type and Docker-Content-Digest of what is read
 * back. setUp gives each test a fresh repository named hosted.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.Before;
import org.junit.Test;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.V2Exception.BlobNotFound;
import org.sonatype.nexus.repository.docker.internal.V2Exception.DigestInvalid;
import org.sonatype.nexus.repository.docker.internal.V2Exception.ManifestUnknownByDigest;
import org.sonatype.nexus.repository.docker.internal.V2Exception.NameUnknown;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;
import static org.sonatype.nexus.repository.docker.internal.TestHost.MANIFEST_V2;
import static org.sonatype.nexus.repository.docker.internal.TestHost.bytes;
import static org.sonatype.nexus.repository.docker.internal.TestHost.digest;
import static org.sonatype.nexus.repository.docker.internal.TestHost.imageManifest;
import static org.sonatype.nexus.repository.docker.internal.TestHost.push;
import static org.sonatype.nexus.repository.docker.internal.TestHost.read;

public class DockerHostedFacetImplTest
{
  /**
   * Media type of an OCI image index, a manifest that lists other manifests by digest.
   */
  private static final String INDEX = "application/vnd.oci.image.index.v1+json";

  private final TestHost host = new TestHost();

  private Repository repository;

  private DockerHostedFacet registry;

  @Before
  public void setUp() throws Exception {
    repository = host.hosted("hosted");
    registry = repository.facet(DockerHostedFacet.class);
  }

  @Test
  public void pushedImageIsPulledBackByTag() throws Exception {
    // The config and both layers are pushed before the manifest because a tag push fails with
    // BlobNotFound when a referenced blob is missing.
    DockerDigest config = push(registry, "library/app", bytes("{\"architecture\":\"amd64\"}"));
    byte[] manifest = TestHost.imageManifest(config,
        push(registry, "library/app", bytes("layer one")), push(registry, "library/app", bytes("layer two")));

    registry.putManifestByTag("library/app", "1.0", new BytesPayload(manifest, MANIFEST_V2), true);

    Content pulled = registry.getManifestByTag("library/app", "1.0", SchemaVersion.SCHEMA2);
    assertEquals(new String(manifest, "UTF-8"), read(pulled));
    assertEquals(MANIFEST_V2, pulled.getContentType());
    // Docker-Content-Digest is the digest of the manifest bytes exactly as pushed.
    assertEquals(TestHost.digest(manifest).toString(), pulled.getAttributes().get("Docker-Content-Digest"));
  }

  @Test
  public void blobPushIsStoredOnceAndOnlyUnderItsDigest() throws Exception {
    // The upload Location is built from this base URL.
    BaseUrlHolder.set("http://host/repository/hosted");
    DockerDigest digest = digest(bytes("layer data"));
    // upload sends the data in two chunks, and the digest given here must match the joined bytes.
    UploadCompletion done = registry.completeUpload("app", upload("layer data"), digest);
    assertEquals("http://host/repository/hosted/v2/app/blobs/" + digest, done.getLocation());
    assertEquals(digest.toString(), done.getDigest());
    // The range is inclusive: "layer data" is 10 bytes, so 0-9.
    assertEquals("0-9", done.getRange());
    assertEquals("layer data", read(registry.getBlob(digest)));

    // Bytes that do not hash to the given digest are rejected.
    assertThrows(DigestInvalid.class, () -> registry.completeUpload("app", upload("other"), digest(bytes("x"))));
    // Even a digest that is already stored does not accept different bytes.
    assertThrows(DigestInvalid.class, () -> registry.completeUpload("app", upload("other"), digest));

    // importBlob reads a file instead of going through an upload session.
    File file = File.createTempFile("blob", ".tar");
    file.deleteOnExit();
    Files.write(file.toPath(), bytes("file blob"));
    registry.importBlob("app", file, digest(bytes("file blob")));
    assertEquals("file blob", read(registry.getBlob(digest(bytes("file blob")))));
  }

  @Test
  public void manifestByTagNeedsItsReferencesAndTakesAnIndex() throws Exception {
    // The manifest names a config blob that was never pushed.
    assertThrows(BlobNotFound.class, () -> tag("app", "1", imageManifest(digest(bytes("none")))));
    String image = new String(image("win", "base"), "UTF-8");
    // Drops the manifest's last two characters, appends one foreign layer of each media type and
    // closes with ]} again; neither foreign digest is ever pushed, yet the tag push below
    // succeeds.
    byte[] windows = bytes(image.substring(0, image.length() - 2)
        + foreignLayer("application/vnd.docker.image.rootfs.foreign.diff.tar.gzip", "f1")
        + foreignLayer("application/vnd.oci.image.layer.nondistributable.v1.tar+gzip", "f2") + "]}");
    tag("win", "1", windows);
    assertPulled(windows, MANIFEST_V2, registry.getManifestByTag("win", "1", SchemaVersion.SCHEMA2));
    byte[] one = image("app", "l1"), two = image("app", "l2");
    tag("app", "1", one);
    // The index lists image manifests one and two by digest.
    byte[] index = bytes("{\"schemaVersion\":2,\"mediaType\":\"" + INDEX + "\",\"manifests\":[{\"digest\":\""
        + digest(one) + "\"},{\"digest\":\"" + digest(two) + "\"}]}");
    // Refused while manifest two is not yet stored.
    assertThrows(ManifestUnknownByDigest.class,
        () -> registry.putManifestByTag("app", "all", new BytesPayload(index, INDEX), true));
    tag("app", "2", two);
    // Accepted once every manifest the index lists exists.
    registry.putManifestByTag("app", "all", new BytesPayload(index, INDEX), true);
    assertPulled(index, INDEX, registry.getManifestByTag("app", "all", SchemaVersion.SCHEMA2));
  }

  @Test
  public void manifestByDigestIsCheckedAndFoundUnderOtherNames() throws Exception {
    byte[] one = image("app", "l1"), two = image("app", "l2");
    registry.putManifestByDigest("app", digest(one), payload(one), true);
    // Manifest two's body under manifest one's digest fails the digest check.
    assertThrows(DigestInvalid.class, () -> registry.putManifestByDigest("app", digest(one), payload(two), true));
    assertPulled(one, MANIFEST_V2, registry.getManifestByDigest("app", digest(one)));
    tag("other", "1", two);
    // Manifest two was tagged only under other, yet a digest lookup through app still finds it.
    assertPulled(two, MANIFEST_V2, registry.getManifestByDigest("app", digest(two)));
    assertThrows(ManifestUnknownByDigest.class, () -> registry.getManifestByDigest("app", digest(bytes("x"))));
  }

  @Test
  public void tagListIsSortedAndCatalogHasEachNameOnce() throws Exception {
    // Manifest one is reused below for image a, although its blobs were pushed under b.
    byte[] one = image("b", "l1");
    tag("b", "2.0", one);
    tag("b", "1.0", image("b", "l2"));
    tag("a", "1.0", one);
    // Tags come back sorted even though 2.0 was stored first.
    assertEquals("{\"name\":\"b\",\"tags\":[\"1.0\",\"2.0\"]}", read(registry.getTagList("b")));
    assertThrows(NameUnknown.class, () -> registry.getTagList("c"));
    // The catalog lists each image name once, though b has two tags.
    assertEquals("{\"repositories\":[\"a\",\"b\"]}", read(registry.getCatalog()));
  }

  @Test
  public void deleteRemovesManifestWithItsTagsAndBlobs() throws Exception {
    byte[] one = image("app", "l1");
    tag("app", "1", one);
    tag("app", "latest", one);
    tag("app", "2", image("app", "l2"));
    tag("other", "1", one);
    // Removes both of app's tags naming manifest one, but other:1, which names the same manifest,
    // keeps its tag.
    registry.deleteManifest("app", digest(one));
    assertEquals("{\"name\":\"app\",\"tags\":[\"2\"]}", read(registry.getTagList("app")));
    assertEquals("{\"name\":\"other\",\"tags\":[\"1\"]}", read(registry.getTagList("other")));
    assertEquals(4, count("MANIFEST"));
    // A second delete of the same digest fails.
    assertThrows(ManifestUnknownByDigest.class, () -> registry.deleteManifest("app", digest(one)));

    DockerDigest layer = digest(bytes("l1"));
    // Deletes the layer blob directly; afterwards reading it and deleting it again both fail with
    // BlobNotFound.
    registry.deleteBlob(layer);
    assertThrows(BlobNotFound.class, () -> registry.getBlob(layer));
    assertThrows(BlobNotFound.class, () -> registry.deleteBlob(layer));
  }

  @Test
  public void schema2ImageIsDowngradedToSchema1() throws Exception {
    // Image with two layers, l1 then l2.
    tag("app", "1", image("app", "l1", "l2"));
    Content pulled = registry.getManifestByTag("app", "1", SchemaVersion.SCHEMA1);
    assertEquals(V2Manifest.SCHEMA1_MEDIA_TYPE, pulled.getContentType());
    JsonNode json = mapper.readTree(read(pulled));
    assertEquals("app:1", json.get("name").asText() + ":" + json.get("tag").asText());
    assertEquals(2, json.get("fsLayers").size());
    // Schema 1 lists fsLayers newest first, so l2 sits at index 0 and l1 at index 1.
    assertEquals(digest(bytes("l2")).toString(), json.at("/fsLayers/0/blobSum").asText());
    assertEquals(digest(bytes("l1")).toString(), json.at("/fsLayers/1/blobSum").asText());
    // One history entry per layer.
    assertEquals(2, json.get("history").size());
  }

  @Test
  public void importsStoreManifestsWithoutTheirReferences() throws Exception {
    // Both manifests name config blobs that were never pushed; imports store them anyway.
    byte[] tagged = imageManifest(digest(bytes("c1"))), untagged = imageManifest(digest(bytes("c2")));
    registry.importManifestByTag("app", "1", payload(tagged));
    assertPulled(tagged, MANIFEST_V2, registry.getManifestByTag("app", "1", SchemaVersion.SCHEMA2));
    // A manifest imported by tag is also reachable by its digest.
    assertPulled(tagged, MANIFEST_V2, registry.getManifestByDigest("app", digest(tagged)));
    registry.importManifestByDigest("app", digest(untagged), payload(untagged));
    assertPulled(untagged, MANIFEST_V2, registry.getManifestByDigest("app", digest(untagged)));
  }

  /**
   * Starts an upload session, appends the first two bytes and then the rest, and returns the
   * session id for completeUpload.
   */
  private String upload(String data) throws IOException {
    String uuid = registry.startUpload("app").getUuid();
    registry.appendUpload(uuid, new ByteArrayInputStream(bytes(data), 0, 2));
    registry.appendUpload(uuid, new ByteArrayInputStream(bytes(data), 2, data.length() - 2));
    return uuid;
  }

  /**
   * Pushes each layer string as a blob, then a shared {"os":"linux"} config, so images built from
   * the same layers get the same manifest digest.
   */
  private byte[] image(String name, String... layers) throws IOException {
    DockerDigest[] digests = new DockerDigest[layers.length];
    for (int i = 0; i < layers.length; i++) {
      digests[i] = push(registry, name, bytes(layers[i]));
    }
    return imageManifest(push(registry, name, bytes("{\"os\":\"linux\"}")), digests);
  }

  /**
   * A layers entry with a leading comma for appending; its size is always 1 and its digest names
   * bytes never pushed.
   */
  private static String foreignLayer(String type, String data) throws IOException {
    return ",{\"mediaType\":\"" + type + "\",\"size\":1,\"digest\":\"" + digest(bytes(data))
        + "\",\"urls\":[\"https://mcr.example/" + data + "\"]}";
  }

  private void tag(String name, String tag, byte[] manifest) throws IOException {
    registry.putManifestByTag(name, tag, payload(manifest), true);
  }

  private static BytesPayload payload(byte[] manifest) {
    return new BytesPayload(manifest, MANIFEST_V2);
  }

  private int count(String kind) {
    // Counts the repository's assets of the given kind across all image names.
    return repository.facet(ContentFacetSupport.class).assets().byKind(kind).count();
  }

  private static void assertPulled(byte[] manifest, String type, Content pulled) throws IOException {
    assertEquals(new String(manifest, "UTF-8"), read(pulled));
    assertEquals(type, pulled.getContentType());
    assertEquals(digest(manifest).toString(), pulled.getAttributes().get("Docker-Content-Digest"));
  }
}
