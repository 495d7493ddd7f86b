/*
 * Stand-in for Nexus Repository Manager's Continuation: one page of a browse, with the token of the next page.
 */
package org.sonatype.nexus.common.entity;

import java.util.Collection;

public interface Continuation<E>
    extends Collection<E>
{
  /**
   * The token that continues the browse after this page; null when this page was empty.
   */
  String nextContinuationToken();
}
