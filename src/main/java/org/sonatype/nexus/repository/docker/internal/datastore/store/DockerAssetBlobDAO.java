/*
 * Docker-specific asset blob DAO that inherits all its operations from AssetBlobDAO.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

public interface DockerAssetBlobDAO extends AssetBlobDAO
{
}
