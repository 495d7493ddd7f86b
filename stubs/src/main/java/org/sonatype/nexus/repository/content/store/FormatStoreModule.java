/*
 * Stand-in for Nexus Repository Manager's FormatStoreModule: binds a format's DAOs in the host; nothing to bind here.
 */
package org.sonatype.nexus.repository.content.store;

public abstract class FormatStoreModule<CONTENT_REPOSITORY_DAO extends ContentRepositoryDAO,
    COMPONENT_DAO extends ComponentDAO, ASSET_DAO extends AssetDAO, ASSET_BLOB_DAO extends AssetBlobDAO>
{
}
