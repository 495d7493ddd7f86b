/*
 * Registers the content-type fix task under its type id with a display name and no form fields.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.upgrade;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.formfields.FormField;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;

@Named
@Singleton
public class FixContentTypeTaskDescriptor
    extends TaskDescriptorSupport
{
  /**
   * The manager uses this id both to find an existing task and to create a new one.
   */
  public static final String TYPE_ID = "docker.fix.content.type";

  public FixContentTypeTaskDescriptor() {
    super(
        TYPE_ID,
        FixContentTypeTask.class,
        "Docker - Fix metadata content type",
        false,
        false,
        new FormField[0]);
  }
}
