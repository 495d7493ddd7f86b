/*
 * Stand-in for Nexus Repository Manager's BrowseNodeDAO: the declaration a format's browse module extends.
 */
package org.sonatype.nexus.repository.content.browse.store;

public interface BrowseNodeDAO
{
}
