/*
 * Stand-in for Nexus Repository Manager's EventAware: marks a component that the host's event bus serves.
 */
package org.sonatype.nexus.common.event;

public interface EventAware
{
  /**
   * Marks a component whose events are delivered asynchronously.
   */
  interface Asynchronous
  {
  }
}
