/*
 * Stand-in for Nexus Repository Manager's Cancelable: marks a task that may be cancelled while it runs.
 */
package org.sonatype.nexus.scheduling;

public interface Cancelable
{
}
