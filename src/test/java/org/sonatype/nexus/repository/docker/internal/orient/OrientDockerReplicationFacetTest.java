/*
 * Checks that replication of Docker paths stores an asset for each path and a component only for
 * tag manifests. Each replicated path gets a blob whose content is the path text, doReplicate
 * stores it with empty attribute maps, and findAsset looks the asset up in the same transaction.
 * Deleting a replicated tag path must return true and remove the asset.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.OrientReplicationIngestionService;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.transaction.UnitOfWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.sonatype.nexus.repository.docker.internal.TestHost.bytes;
import static org.sonatype.nexus.repository.docker.internal.TestHost.digest;
import static org.sonatype.nexus.repository.docker.internal.orient.DockerRestoreFacetImplTest.assetBlob;

public class OrientDockerReplicationFacetTest
{
  private final TestHost host = new TestHost();

  /**
   * One facet instance serves both the replicate calls and the repository it is added to in the
   * test.
   */
  private final OrientDockerReplicationFacet replication =
      new OrientDockerReplicationFacet(new OrientReplicationIngestionService());

  private Repository repository;

  @After
  public void endUnitOfWork() {
    UnitOfWork.end();
  }

  /**
   * Needs the repository set and a unit of work begun, because assetBlob writes through the
   * current transaction.
   */
  private Asset replicate(final String path) throws Exception {
    replication.doReplicate(path, assetBlob(path, "application/json"), map(), map());
    StorageTx tx = UnitOfWork.currentTx();
    return DockerFacetDatabaseUtils.findAsset(tx, repository, path);
  }

  /**
   * A fresh empty map for each call, so no attributes are shared between the two map arguments or
   * between replications.
   */
  private static NestedAttributesMap map() {
    return new NestedAttributesMap("attributes", new HashMap<>());
  }

  @Test
  public void replicatedTagsGetComponents() throws Exception {
    repository = host.orientHosted("orient", replication);
    UnitOfWork.begin(repository.facet(StorageFacet.class).txSupplier());
    StorageTx tx = UnitOfWork.currentTx();

    Asset tag = replicate("v2/app/manifests/1.0");
    // The tag path v2/app/manifests/1.0 gives a component named app with version 1.0.
    assertEquals("app:1.0", tx.findComponent(tag.componentId()).name() + ":" + tx.findComponent(tag.componentId())
        .version());
    // A manifest path ending in a digest, and a blob path, both produce an asset with no
    // component.
    assertNull(replicate("v2/app/manifests/" + digest(bytes("m"))).componentId());
    assertNull(replicate("v2/-/blobs/" + digest(bytes("b"))).componentId());

    assertTrue(replication.doReplicateDelete("v2/app/manifests/1.0"));
    assertNull(DockerFacetDatabaseUtils.findAsset(tx, repository, "v2/app/manifests/1.0"));
  }
}
