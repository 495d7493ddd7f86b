/*
 * Data access for foreign layer URLs kept per digest: one query reads a digest's record and the
 * other writes an updated record.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.store;

import javax.annotation.Nullable;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;

public interface DockerForeignLayersDAO extends ContentDataAccess
{
  DockerForeignLayersData getForeignLayerUrls(@Param("digest") @Nullable String digest);

  void updateForeignLayerUrls(DockerForeignLayersData foreignLayersData);
}
