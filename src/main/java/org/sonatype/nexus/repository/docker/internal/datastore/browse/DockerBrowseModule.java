/*
 * Names the docker browse store module by binding the generic format browse module to
 * DockerBrowseNodeDAO.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.browse;

import javax.inject.Named;

import org.sonatype.nexus.repository.content.browse.store.FormatBrowseModule;

@Named("docker")
public class DockerBrowseModule
    extends FormatBrowseModule<DockerBrowseNodeDAO>
{
}
