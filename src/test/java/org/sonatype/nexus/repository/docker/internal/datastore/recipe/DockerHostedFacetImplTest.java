package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import org.junit.Test;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.docker.internal.V2Manifest.SchemaVersion;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static org.junit.Assert.assertEquals;
import static org.sonatype.nexus.repository.docker.internal.TestHost.MANIFEST_V2;
import static org.sonatype.nexus.repository.docker.internal.TestHost.bytes;
import static org.sonatype.nexus.repository.docker.internal.TestHost.push;
import static org.sonatype.nexus.repository.docker.internal.TestHost.read;

public class DockerHostedFacetImplTest
{
  private final TestHost host = new TestHost();

  @Test
  public void pushedImageIsPulledBackByTag() throws Exception {
    DockerHostedFacet registry = host.hosted("hosted").facet(DockerHostedFacet.class);
    DockerDigest config = push(registry, "library/app", bytes("{\"architecture\":\"amd64\"}"));
    byte[] manifest = TestHost.imageManifest(config,
        push(registry, "library/app", bytes("layer one")), push(registry, "library/app", bytes("layer two")));

    registry.putManifestByTag("library/app", "1.0", new BytesPayload(manifest, MANIFEST_V2), true);

    assertEquals("{\"name\":\"library/app\",\"tags\":[\"1.0\"]}", read(registry.getTagList("library/app")));
    assertEquals("{\"repositories\":[\"library/app\"]}", read(registry.getCatalog()));
    Content pulled = registry.getManifestByTag("library/app", "1.0", SchemaVersion.SCHEMA2);
    assertEquals(new String(manifest, "UTF-8"), read(pulled));
    assertEquals(MANIFEST_V2, pulled.getContentType());
    assertEquals(TestHost.digest(manifest).toString(), pulled.getAttributes().get("Docker-Content-Digest"));
  }
}
