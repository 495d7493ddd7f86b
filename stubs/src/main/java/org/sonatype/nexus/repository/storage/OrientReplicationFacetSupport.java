/*
 * Stand-in for Nexus Repository Manager's OrientReplicationFacetSupport: the base of a format's replication facet on
 * orient storage.
 */
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.repository.FacetSupport;

public abstract class OrientReplicationFacetSupport
    extends FacetSupport
{
}
