/*
 * Tests DockerComponentDirector deciding whether a component may move to another hosted
 * repository, and copying its content in beforeMove. The first test tags a v2 image with a config
 * and one layer in source, moves its component, and reads the manifest by digest and both blobs
 * back from destination. The second builds a component with a v1 layerId attribute, which is
 * refused. It then calls beforeMove with lists holding only a bare manifest asset, once and twice,
 * and each call throws IllegalStateException.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static org.junit.Assert.*;
import static org.sonatype.nexus.repository.docker.internal.TestHost.*;

public class DockerComponentDirectorTest
{
  private final TestHost host = new TestHost();

  private final DockerComponentDirector director = new DockerComponentDirector(host.v2ManifestUtil);

  @Test
  public void movedTagTakesItsManifestAndBlobsAlong() throws Exception {
    var source = host.hosted("source");
    var destination = host.hosted("destination");
    var r = source.facet(DockerHostedFacet.class);
    var config = push(r, "app", bytes("{}"));
    var layer = push(r, "app", bytes("layer"));
    var manifest = imageManifest(config, layer);
    r.putManifestByTag("app", "1.0", new BytesPayload(manifest, MANIFEST_V2), true);
    var component = source.facet(DockerContentFacet.class).findComponentByNameAndTag("app", "1.0").get();

    assertTrue(director.allowMoveTo(component, destination));
    // beforeMove gets a modifiable copy of the component's asset list.
    director.beforeMove(component, new ArrayList<>(component.assets()), source, destination);

    var moved = destination.facet(DockerHostedFacet.class);
    // The manifest is found in destination under its original digest, so its bytes arrive
    // unchanged.
    var copy = moved.getManifestByDigest("app", digest(manifest));
    assertEquals(new String(manifest, "UTF-8"), read(copy));
    assertEquals(MANIFEST_V2, copy.getContentType());
    assertEquals("{}", read(moved.getBlob(config)));
    assertEquals("layer", read(moved.getBlob(layer)));
  }

  @Test
  public void v1AndMalformedComponentsAreNotMoved() throws Exception {
    var source = host.hosted("source");
    var destination = host.hosted("destination");
    var content = source.facet(DockerContentFacet.class);
    var v1 = content.components().name("v1").version("1.0").getOrCreate()
        .withAttribute("docker", Map.of("layerId", "a".repeat(64)));
    assertFalse(director.allowMoveTo(v1, destination));

    // A manifest asset saved with no blob behind it.
    List<FluentAsset> bare = List.of(content.assets().path("/v2/v1/manifests/1.0").save());
    // First one bare asset, then the same asset twice.
    for (List<FluentAsset> assets : List.of(bare, List.of(bare.get(0), bare.get(0)))) {
      assertThrows(IllegalStateException.class, () -> director.beforeMove(v1, assets, source, destination));
    }
  }
}
