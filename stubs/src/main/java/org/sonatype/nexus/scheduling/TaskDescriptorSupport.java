/*
 * Stand-in for Nexus Repository Manager's TaskDescriptorSupport: a task type's id, class and name, as the scheduler
 * knows it (its UI settings are the host's).
 */
package org.sonatype.nexus.scheduling;

import org.sonatype.nexus.formfields.FormField;

public class TaskDescriptorSupport
{
  private final String id;

  private final Class<?> type;

  private final String name;

  public TaskDescriptorSupport(
      final String id,
      final Class<?> type,
      final String name,
      final boolean visible,
      final boolean exposed,
      final FormField<?>... formFields)
  {
    // The visible, exposed and formFields arguments are ignored here, whereas Nexus keeps them for
    // the task's settings.
    this.id = id;
    this.type = type;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public Class<?> getType() {
    return type;
  }

  public String getName() {
    return name;
  }
}
