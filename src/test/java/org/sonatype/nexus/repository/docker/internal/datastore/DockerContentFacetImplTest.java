/*
 * Exercises DockerContentFacet lookups against a hosted repository from TestHost. It covers
 * foreign layer URLs kept per blob digest, finding an asset by content digest, v1 children by
 * parent layer, stored ancestry, and listing v1 components created before a time up to a limit.
 * The second test pushes a v2 image, imports v1 layers A and B where B names A as parent, and
 * imports three v1 tags before querying.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.sonatype.nexus.repository.content.*;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.view.payloads.*;

import static java.time.OffsetDateTime.now;
import static org.junit.Assert.*;
import static org.sonatype.nexus.repository.docker.internal.TestHost.*;

public class DockerContentFacetImplTest
{
  /**
   * Two 64-character v1 layer ids and the path prefix of v1 tag assets.
   */
  private static final String A = "a".repeat(64), B = "b".repeat(64), TAGS = "/v1/repositories/";

  private final TestHost host = new TestHost();

  private static StringPayload json(String text) {
    return new StringPayload(text, "application/json");
  }

  private static List<String> names(Iterable<?> items) {
    List<String> names = new ArrayList<>();
    // Shows components as name:version and anything else as an asset path, so mixed results
    // compare as plain strings.
    items.forEach(o -> names.add(o instanceof Component c ? c.name() + ":" + c.version() : ((Asset) o).path()));
    return names;
  }

  @Test
  public void foreignLayerUrlsAreStoredAndReplaced() throws Exception {
    var content = host.hosted("hosted").facet(DockerContentFacet.class);
    String digest = digest(bytes("layer")).toString();
    content.updateForeignLayerUrls("/v2/-/blobs/" + digest, List.of("https://a/1", "https://a/2"));
    assertEquals(List.of("https://a/1", "https://a/2"), content.getForeignLayerUrls(digest));
    // A second update replaces the stored list instead of appending to it.
    content.updateForeignLayerUrls("/v2/-/blobs/" + digest, List.of("https://b/1"));
    assertEquals(List.of("https://b/1"), content.getForeignLayerUrls(digest));
    // A digest with nothing stored gives an empty list, not an error.
    assertEquals(List.of(), content.getForeignLayerUrls("sha256:0"));
  }

  @Test
  public void findersFindStoredContent() throws Exception {
    var repository = host.hosted("hosted");
    var r = repository.facet(DockerHostedFacet.class);
    var c = repository.facet(DockerContentFacet.class);
    var config = push(r, "v2app", bytes("{}"));
    r.putManifestByTag("v2app", "1.0", new BytesPayload(imageManifest(config), MANIFEST_V2), true);
    // Layer B declares A as its parent; A has none.
    for (String[] layer : new String[][]{{A, ""}, {B, ",\"parent\":\"" + A + "\""}}) {
      r.importV1LayerMetadata(layer[0], json("{\"id\":\"" + layer[0] + "\"" + layer[1] + "}"));
      r.importV1LayerContent(layer[0], json("layer"));
    }
    // app:1.0 and other:1.0 name layer B, app:2.0 names A.
    for (String[] tag : new String[][]{{"app", "1.0", B}, {"app", "2.0", A}, {"other", "1.0", B}}) {
      r.importV1ImagesIndex(tag[0], json("[]"));
      r.importV1Tag(tag[0], tag[1], json("\"" + tag[2] + "\""));
    }

    assertEquals("/v2/-/blobs/" + config, c.findAssetByContentDigest(config).path());
    // After B's ancestry is read, the tag asset naming B carries a last-downloaded time, while the
    // tag naming A does not.
    r.getLayerAncestry(B);
    assertTrue(c.findAsset(TAGS + "other/tags/1.0").get().lastDownloaded().isPresent());
    assertFalse(c.findAsset(TAGS + "app/tags/2.0").get().lastDownloaded().isPresent());
    // Only B names A as its parent, so A has one child, found through B's json asset.
    assertEquals(List.of("/v1/images/" + B + "/json"), names(c.findV1ChildAssets(A)));
    c.putAncestry("app", B, List.of(B, A));
    // The stored ancestry is served as a JSON array of ids, child first.
    assertEquals("[\"" + B + "\",\"" + A + "\"]", read(c.get("/v1/images/" + B + "/ancestry").get()));
    // One second ahead, so every component made in this test falls before the offset.
    var later = now().plusSeconds(1);
    // A limit of 9 exceeds the three v1 components, so all come back, ordered by name and then
    // version.
    assertEquals(List.of("app:1.0", "app:2.0", "other:1.0"), names(c.getV1ComponentsBeforeOffset(later, "9")));
    assertEquals(List.of("app:1.0"), names(c.getV1ComponentsBeforeOffset(later, "1")));
    // A minute back precedes every component, so nothing is listed.
    assertTrue(c.getV1ComponentsBeforeOffset(now().minusSeconds(60), "9").isEmpty());
  }
}
