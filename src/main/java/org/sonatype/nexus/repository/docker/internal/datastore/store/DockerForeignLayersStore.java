/*
 * Gives access to the foreign-layers DAO for one named content store. Each method runs its DAO
 * call through withDao, which supplies the DAO bound to the store's data session.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.store;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.content.store.ContentStoreSupport;

public class DockerForeignLayersStore<T extends DockerForeignLayersDAO> extends ContentStoreSupport<T>
{
  @Inject
  public DockerForeignLayersStore(
      final DataSessionSupplier sessionSupplier,
      @Assisted final String contentStoreName,
      @Assisted final Class<T> daoClass)
  {
    super(sessionSupplier, contentStoreName, daoClass);
  }

  public DockerForeignLayersData getForeignLayerUrls(final String digest) {
    return withDao(dao -> dao.getForeignLayerUrls(digest));
  }

  /**
   * The update has no result; returning null only satisfies the function-shaped callback that
   * withDao expects.
   */
  public void updateForeignLayerUrls(final DockerForeignLayersData foreignLayersData) {
    withDao(dao -> {
      dao.updateForeignLayerUrls(foreignLayersData);
      return null;
    });
  }
}
