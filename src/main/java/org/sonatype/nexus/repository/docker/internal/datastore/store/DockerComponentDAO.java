/*
 * Docker-specific component DAO that inherits all its operations from ComponentDAO.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

public interface DockerComponentDAO extends ComponentDAO
{
}
