/*
 * Checks the browse tree paths DockerBrowseNodeGenerator computes for stored v2 assets. A blob
 * lands under v2/blobs, a manifest stored by tag under its image's tags folder, and the same
 * manifest stored by digest under manifests. The paths helper renders each element as
 * displayName=requestPath, from the root down.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.browse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static org.junit.Assert.assertEquals;
import static org.sonatype.nexus.repository.docker.internal.TestHost.*;

public class DockerBrowseNodeGeneratorTest
{
  @Test
  public void blobsAndManifestsAreBrowsedUnderTheirFolders() throws Exception {
    Repository repository = new TestHost().hosted("hosted");
    var r = repository.facet(DockerHostedFacet.class);
    var config = push(r, "lib/app", bytes("{}"));
    var manifest = imageManifest(config);
    r.putManifestByTag("lib/app", "1.0", new BytesPayload(manifest, MANIFEST_V2), true);
    // The blob's path, the image folder, and the path of the manifest stored under its digest.
    String blob = "v2/-/blobs/" + config, app = "v2/lib/app/", byDigest = app + "manifests/" + digest(manifest);

    // The "-" segment gets no node of its own, but the blobs folder's request path still contains
    // it.
    assertEquals(List.of("v2=v2/", "blobs=v2/-/blobs/", config + "=" + blob), paths(repository, blob));
    // The nested name lib/app gives one folder per segment; the tag node sits under tags while its
    // request path stays manifests/1.0.
    assertEquals(List.of("v2=v2/", "lib=v2/lib/", "app=" + app, "tags=" + app + "tags/",
        "1.0=" + app + "manifests/1.0"), paths(repository, app + "manifests/1.0"));
    assertEquals(List.of("v2=v2/", "lib=v2/lib/", "app=" + app, "manifests=" + app + "manifests/",
        digest(manifest) + "=" + byDigest), paths(repository, byDigest));
  }

  private static List<String> paths(Repository repository, String path) {
    // Assets are looked up with a leading slash, while the computed request paths carry none.
    return new DockerBrowseNodeGenerator()
        .computeAssetPaths(repository.facet(DockerContentFacet.class).findAsset("/" + path).get()).stream()
        .map(p -> p.getDisplayName() + "=" + p.getRequestPath()).collect(Collectors.toList());
  }
}
