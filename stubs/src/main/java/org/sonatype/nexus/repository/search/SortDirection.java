/*
 * Stand-in for Nexus Repository Manager's search SortDirection.
 */
package org.sonatype.nexus.repository.search;

public enum SortDirection
{
  /**
   * Only ASC here; Nexus also has DESC.
   */
  ASC
}
