/*
 * Stand-in for Nexus Repository Manager's ComponentDAO: the declaration a format's store module extends; this stand-in
 * keeps content in memory, so it declares nothing.
 */
package org.sonatype.nexus.repository.content.store;

public interface ComponentDAO
{
}
