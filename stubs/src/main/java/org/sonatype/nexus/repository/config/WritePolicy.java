/*
 * Stand-in for Nexus Repository Manager's WritePolicy: whether a repository's assets may be written and rewritten.
 */
package org.sonatype.nexus.repository.config;

public enum WritePolicy
{
  ALLOW, ALLOW_ONCE, DENY
}
