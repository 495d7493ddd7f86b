/*
 * Checks that an asset lookup through a group repository reaches an asset stored in one of its
 * members. A blob is pushed into the hosted member, and DockerFacetDatabaseUtils.findAsset on the
 * group must return that asset by its v2 blob path, and null for a path nothing was stored under.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import org.junit.Test;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.group.GroupFacet;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.types.GroupType;
import org.sonatype.nexus.transaction.UnitOfWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.sonatype.nexus.repository.docker.internal.TestHost.bytes;
import static org.sonatype.nexus.repository.docker.internal.TestHost.push;

public class DockerFacetDatabaseUtilsTest
{
  @Test
  public void groupFindsAssetOfMember() throws Exception {
    TestHost host = new TestHost();
    Repository member = host.orientHosted("member");
    // The empty hosted repository is listed before the member that holds the blob, so the lookup
    // has to pass a member with no match before it finds the asset.
    Repository group = host.repository("group", new GroupType(), new GroupFacet(host.orientHosted("empty"), member),
        null);
    // The transaction comes from the member's storage, and findAsset is given that current
    // transaction; the finally block ends the unit of work even when an assertion fails.
    UnitOfWork.begin(member.facet(StorageFacet.class).txSupplier());
    try {
      String blob = "v2/-/blobs/" + push(member.facet(DockerHostedFacet.class), "app", bytes("layer"));
      assertEquals(blob, DockerFacetDatabaseUtils.findAsset(UnitOfWork.currentTx(), group, blob).name());
      assertNull(DockerFacetDatabaseUtils.findAsset(UnitOfWork.currentTx(), group, "v2/-/blobs/none"));
    }
    finally {
      UnitOfWork.end();
    }
  }
}
