package org.sonatype.nexus.repository.docker.internal.datastore.upgrade;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.V2ManifestUtilImpl;
import org.sonatype.nexus.repository.types.HostedType;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.scheduling.TaskScheduler;

import static org.junit.Assert.assertEquals;
import static org.sonatype.nexus.repository.docker.internal.TestHost.MANIFEST_V2;
import static org.sonatype.nexus.repository.docker.internal.TestHost.bytes;
import static org.sonatype.nexus.repository.docker.internal.TestHost.digest;

public class FixContentTypeTaskManagerTest
{
  private final TestHost host = new TestHost();

  /**
   * Each task is wired to the test host's managers, so it edits the same assets that types()
   * reads.
   */
  private final TaskScheduler scheduler = new TaskScheduler(type -> {
    FixContentTypeTask task = new FixContentTypeTask(new V2ManifestUtilImpl(), host.blobStoreManager);
    task.setRepositoryManager(host.repositoryManager);
    return task;
  }, new FixContentTypeTaskDescriptor());

  private DockerContentFacet content;

  /**
   * Each layer text gives a distinct manifest and digest. The return value is the asset path
   * stored under that digest.
   */
  private String put(String layer, String type) throws Exception {
    byte[] manifest = TestHost.imageManifest(digest(bytes("c")), digest(bytes(layer)));
    DockerDigest digest = digest(manifest);
    content.putManifestByDigest("library/app", digest, new BytesPayload(manifest, type));
    return "/v2/library/app/manifests/" + digest;
  }

  /**
   * The result shows both the asset's content type and the type the blob store keeps, separated by
   * a space. Both must be repaired.
   */
  private String types(String path) {
    AssetBlob blob = content.findAsset(path).get().blob().get();
    return blob.contentType() + " " + host.blobStore.getBlobAttributes(blob.blobRef().getBlobId()).getProperties()
        .getProperty("BlobStore.content-type");
  }

  @Test
  public void upgradeRepairsManifestContentTypesOfHostedDockerRepositoriesOnStart() throws Exception {
    content = host.hosted("hosted").facet(DockerContentFacet.class);
    // Neither the raw nor the proxy repository may get a task: the last assertion expects one task
    // configuration in all.
    host.repositoryManager.add(new Repository("raw", new Format("raw"), new HostedType(), new Configuration()));
    host.repositoryManager.add(new Repository("proxy", new Format("docker"), new Type("proxy"), new Configuration()));
    // Gzipped bytes are not a readable manifest, so the task must leave their text/plain type
    // alone.
    ByteArrayOutputStream gzip = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
      out.write(bytes("layer"));
    }
    DockerDigest unreadable = digest(gzip.toByteArray());
    content.putManifestByDigest("library/app", unreadable, new BytesPayload(gzip.toByteArray(), "text/plain"));
    String wrong = put("a", "application/json");
    FixContentTypeTaskManager manager = new FixContentTypeTaskManager(scheduler, host.repositoryManager);

    // Before the upgrade has run, start schedules nothing and the wrong type stays.
    manager.start();
    assertEquals(List.of(), scheduler.listTaskConfigurations());
    assertEquals("application/json application/json", types(wrong));

    // The migration gets null for its connection here.
    new DockerUpgrade_1_18(manager).migrate(null);
    // The assertions that follow expect the task to have run by the time start returns.
    manager.start();
    assertEquals("hosted", scheduler.listTaskConfigurations().get(0).getString("repositoryName"));
    assertEquals(MANIFEST_V2 + " " + MANIFEST_V2, types(wrong));
    assertEquals("text/plain text/plain", types("/v2/library/app/manifests/" + unreadable));

    // A further start must not add a second task configuration.
    manager.start();
    assertEquals(1, scheduler.listTaskConfigurations().size());
  }
}
