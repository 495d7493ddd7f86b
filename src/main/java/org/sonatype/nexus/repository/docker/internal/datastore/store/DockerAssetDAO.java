/*
 * Docker-specific asset DAO that inherits all its operations from AssetDAO.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

public interface DockerAssetDAO extends AssetDAO
{
}
