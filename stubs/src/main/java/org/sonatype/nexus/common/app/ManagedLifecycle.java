/*
 * Stand-in for Nexus Repository Manager's ManagedLifecycle: the start-up phase in which the host starts a component.
 */
package org.sonatype.nexus.common.app;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedLifecycle
{
  Phase phase();

  /**
   * Only TASKS here; the real enum has more phases.
   */
  enum Phase
  {
    TASKS
  }
}
