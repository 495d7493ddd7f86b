/*
 * Stand-in for Nexus Repository Manager's GroupType: the type of a repository that serves its members' content.
 */
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;

public class GroupType
    extends Type
{
  public static final String NAME = "group";

  public GroupType() {
    super(NAME);
  }
}
