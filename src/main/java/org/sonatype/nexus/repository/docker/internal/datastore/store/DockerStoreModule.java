package org.sonatype.nexus.repository.docker.internal.datastore.store;

import javax.inject.Named;

import org.sonatype.nexus.repository.content.store.FormatStoreModule;

/**
 * Guice module for the Docker stores.
 */
@Named("docker")
public class DockerStoreModule
    extends FormatStoreModule<DockerContentRepositoryDAO, DockerComponentDAO, DockerAssetDAO, DockerAssetBlobDAO>
{
}
