/*
 * Stand-in for Nexus Repository Manager's FormatBrowseModule: binds a format's browse DAO in the host; nothing to bind
 * here.
 */
package org.sonatype.nexus.repository.content.browse.store;

public abstract class FormatBrowseModule<DAO extends BrowseNodeDAO>
{
}
