package org.sonatype.nexus.repository.docker.internal.datastore.store;

import org.sonatype.nexus.repository.content.store.ContentStoreModule;

/**
 * Store module for foreign-layer stores over the given DAO type, adding nothing to
 * ContentStoreModule.
 */
public class DockerForeignLayersModule<DAO extends DockerForeignLayersDAO>
    extends ContentStoreModule<DockerForeignLayersStore<DAO>>
{
}
