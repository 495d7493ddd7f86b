/*
 * Declares the docker browse-node data-access type, which adds nothing to the inherited
 * BrowseNodeDAO contract.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.browse;

import org.sonatype.nexus.repository.content.browse.store.BrowseNodeDAO;

public interface DockerBrowseNodeDAO
    extends BrowseNodeDAO
{
}
