/*
 * Stand-in for Nexus Repository Manager's GroupFacet: the member repositories of a group repository.
 */
package org.sonatype.nexus.repository.group;

import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.types.GroupType;

public class GroupFacet
    extends FacetSupport
{
  private final List<Repository> members;

  public GroupFacet(final Repository... members) {
    this.members = List.of(members);
  }

  /**
   * The members that are not groups, a member group's own members in its place.
   */
  public List<Repository> leafMembers() {
    List<Repository> leaves = new ArrayList<>();
    for (Repository member : members) {
      if (member.getType() instanceof GroupType) {
        leaves.addAll(member.facet(GroupFacet.class).leafMembers());
      }
      else {
        leaves.add(member);
      }
    }
    return leaves;
  }
}
