/*
 * Tests the v1 registry side of the hosted facet. The first test pushes an images index, then
 * metadata, content and checksum for base layer A and child B, then a tag, and reads all of it
 * back; it also checks that invalid input is rejected. The second writes the same data through the
 * import methods, which skip the checksum step. Both end with assertPulled, so push and import
 * must leave the same readable state.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import java.nio.file.Files;

import org.junit.Test;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.docker.internal.V1Exception.*;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

import static org.junit.Assert.*;
import static org.sonatype.nexus.repository.docker.internal.TestHost.*;

public class DockerHostedFacetImplV1Test
{
  /**
   * 64-character layer ids; C is stored only with a parent that never exists.
   */
  private static final String A = "a".repeat(64), B = "b".repeat(64), C = "c".repeat(64);

  private final TestHost host = new TestHost();

  private static StringPayload json(String text) {
    return new StringPayload(text, "application/json");
  }

  private static StringPayload q(String id) {
    return json("\"" + id + "\"");
  }

  /**
   * Layer metadata JSON, with a parent field only when one is given.
   */
  private static String meta(String id, String parent) {
    return "{\"id\":\"" + id + "\"" + (parent == null ? "" : ",\"parent\":\"" + parent + "\"") + "}";
  }

  /**
   * A v1 checksum is the digest of the metadata JSON, a newline and the layer content; for B that
   * is B's metadata, "\n" and "child".
   */
  private static String checksum(String meta, String layer) throws Exception {
    return digest(bytes(meta + "\n" + layer)).toString();
  }

  private void assertPulled(DockerHostedFacet r) throws Exception {
    // The two separate putImagesIndex calls end up as one index listing A then B.
    assertEquals("[{\"id\":\"" + A + "\"},{\"id\":\"" + B + "\"}]", read(r.getImagesIndex("app")));
    var metadata = r.getLayerMetadata(B);
    assertEquals(meta(B, A), read(metadata));
    // X-Docker-Size is the length of "child", 5 bytes.
    assertEquals(5L, metadata.getAttributes().get("X-Docker-Size"));
    assertEquals(checksum(meta(B, A), "child"), metadata.getAttributes().get("X-Docker-Checksum-Payload"));
    assertEquals("child", read(r.getLayerContent(B)));
    // Ancestry runs from B up to its parent A.
    assertEquals("[\"" + B + "\",\"" + A + "\"]", read(r.getLayerAncestry(B)));
    assertEquals("\"" + B + "\"", read(r.getTag("app", "1.0")));
    assertEquals("{\"1.0\":\"" + B + "\"}", read(r.getTags("app")));
  }

  @Test
  public void pushedV1ImageIsPulledBack() throws Exception {
    var r = host.hosted("hosted").facet(DockerHostedFacet.class);
    r.putImagesIndex("app", json("[{\"id\":\"" + A + "\"}]"));
    r.putImagesIndex("app", json("[{\"id\":\"" + B + "\"}]"));
    for (String[] l : new String[][]{{A, null, "base"}, {B, A, "child"}}) {
      r.putLayerMetadata(l[0], json(meta(l[0], l[1])));
      r.putLayerContent(l[0], json(l[2]));
      // Until its checksum is put, the layer's metadata cannot be read.
      assertThrows(ImageNotFound.class, () -> r.getLayerMetadata(l[0]));
      // A checksum built from the wrong metadata is rejected.
      assertThrows(InvalidChecksum.class, () -> r.doPutLayerChecksum(l[0], checksum("x", l[2])));
      r.doPutLayerChecksum(l[0], checksum(meta(l[0], l[1]), l[2]));
    }
    r.putTag("app", "1.0", null, q(B));
    assertPulled(r);

    // The parent named in the metadata was never stored.
    assertThrows(InvalidLayerMetadata.class, () -> r.putLayerMetadata(C, json(meta(C, "d".repeat(64)))));
    // No images index exists for other.
    assertThrows(ImagesNotFound.class, () -> r.putTag("other", "1.0", null, q(A)));
    // The one-letter id "A" is refused with ImageNotFound.
    assertThrows(ImageNotFound.class, () -> r.putLayerMetadata("A", json(meta("A", null))));
    // A tag starting with a dash is refused.
    assertThrows(TagNotFound.class, () -> r.putTag("app", "-bad", null, q(A)));
  }

  @Test
  public void importedV1ImageIsPulledBack() throws Exception {
    var r = host.hosted("hosted").facet(DockerHostedFacet.class);
    // Unlike putLayerMetadata, the import accepts metadata whose parent is missing.
    r.importV1LayerMetadata(C, json(meta(C, "d".repeat(64))));
    r.importV1LayerMetadata(A, json(meta(A, null)));
    r.importV1LayerContent(A, json("base"));
    r.importV1LayerMetadata(B, json(meta(B, A)));
    var file = Files.writeString(Files.createTempFile("layer", ".tar"), "child").toFile();
    file.deleteOnExit();
    // File variant of the content import; the file holds the same "child" bytes as the payload.
    r.importV1LayerContent(B, json("child"), file);
    r.importV1ImagesIndex("app", json("[{\"id\":\"" + A + "\"},{\"id\":\"" + B + "\"}]"));
    // No checksum is put on this path, yet assertPulled still finds the checksum header on B's
    // metadata.
    r.importV1Tag("app", "1.0", q(B));
    assertPulled(r);
  }
}
