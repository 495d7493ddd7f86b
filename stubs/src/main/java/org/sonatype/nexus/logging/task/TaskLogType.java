/*
 * Stand-in for Nexus Repository Manager's TaskLogType: where a task's log lines go.
 */
package org.sonatype.nexus.logging.task;

public enum TaskLogType
{
  /**
   * The real enum has more values.
   */
  NEXUS_LOG_ONLY
}
