/*
 * Tests that DockerRestoreFacetImpl rebuilds assets from blobs already in the blob store and that
 * the hosted facet then serves them. blob writes text into the TestHost blob store with a content
 * type header. Each restore call attaches one such blob at an asset path, and the assertions read
 * every v2 and v1 kind back.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.junit.Test;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.docker.internal.TestHost;

import static org.junit.Assert.assertEquals;
import static org.sonatype.nexus.repository.docker.internal.TestHost.*;

public class DockerRestoreFacetImplTest
{
  /**
   * v1 layer id, its image path prefix, and the tag path prefix of image app.
   */
  private static final String A = "a".repeat(64), IMAGE = "/v1/images/" + A, TAGS = "/v1/repositories/app/tags";

  private final TestHost host = new TestHost();

  private Blob blob(String text, String type) {
    return host.blobStore.create(new ByteArrayInputStream(bytes(text)), Map.of(BlobStore.CONTENT_TYPE_HEADER, type));
  }

  private Blob blob(String text) {
    return blob(text, "application/json");
  }

  @Test
  public void restoredAssetsAreReadBack() throws Exception {
    // The repository gets the restore facet in addition to the hosted ones.
    var repository = host.hosted("restored", new DockerRestoreFacetImpl(host.v2ManifestUtil));
    var restore = repository.facet(DockerRestoreFacet.class);
    var r = repository.facet(DockerHostedFacet.class);
    var config = digest(bytes("{}"));
    var layer = digest(bytes("layer"));
    var manifest = new String(imageManifest(config, layer), "UTF-8");
    var manifestDigest = digest(bytes(manifest));

    restore.restoreV2Blob("/v2/-/blobs/" + config, blob("{}"));
    // Restored under a path that is not its digest; the later getBlob by digest still finds it.
    restore.restoreV2Blob("/v2/-/blobs/layer", blob("layer", "application/gzip"));
    restore.restoreV2Manifest("/v2/app/manifests/" + manifestDigest, blob(manifest, MANIFEST_V2), "app");
    // The tag is restored from the manifest blob plus name and tag, with no path given.
    restore.restoreV2Tag(blob(manifest, MANIFEST_V2), "app", "1.0");
    restore.restoreV1Image("/v1/repositories/app/images", blob("[]"));
    restore.restoreV1LayerMetadata(IMAGE + "/json", blob("{}"), A, "app");
    restore.restoreV1LayerContent(IMAGE + "/layer", blob("v1", "application/x-tar"), A, "app");
    restore.restoreV1Tag(TAGS + "/1.0", blob("\"" + A + "\""), "app", "1.0");

    assertEquals("{}", read(r.getBlob(config)));
    assertEquals("layer", read(r.getBlob(layer)));
    assertEquals(manifest, read(r.getManifestByDigest("app", manifestDigest)));
    // With no schema version asked for, the stored schema 2 manifest and its content type come
    // back.
    var tagged = r.getManifestByTag("app", "1.0", null);
    assertEquals(manifest, read(tagged));
    assertEquals(MANIFEST_V2, tagged.getContentType());
    assertEquals("{\"name\":\"app\",\"tags\":[\"1.0\"]}", read(r.getTagList("app")));
    assertEquals("[]", read(r.getImagesIndex("app")));
    assertEquals("{}", read(r.getLayerMetadata(A)));
    var v1Layer = r.getLayerContent(A);
    assertEquals("v1", read(v1Layer));
    // The v1 layer's digest matches the restored bytes.
    assertEquals(digest(bytes("v1")).toString(), v1Layer.getAttributes().get("Docker-Content-Digest"));
    assertEquals("\"" + A + "\"", read(r.getTag("app", "1.0")));
    assertEquals("{\"1.0\":\"" + A + "\"}", read(r.getTags("app")));
  }
}
