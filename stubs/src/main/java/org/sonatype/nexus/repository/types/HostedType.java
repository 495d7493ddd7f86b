/*
 * Stand-in for Nexus Repository Manager's HostedType: the type of a repository that holds its own content.
 */
package org.sonatype.nexus.repository.types;

import org.sonatype.nexus.repository.Type;

public class HostedType
    extends Type
{
  public static final String NAME = "hosted";

  public HostedType() {
    super(NAME);
  }
}
