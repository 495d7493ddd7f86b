/*
 * Docker-specific content repository DAO that inherits from ContentRepositoryDAO.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.store;

import org.sonatype.nexus.repository.content.store.ContentRepositoryDAO;

public interface DockerContentRepositoryDAO extends ContentRepositoryDAO
{
}
