/*
 * Stand-in for Nexus Repository Manager's Facet: a part of a repository's behaviour, attached to it and initialised.
 */
package org.sonatype.nexus.repository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Facet
{
  void attach(Repository repository);

  void init() throws Exception;

  /**
   * Takes in the repository's updated configuration.
   */
  void update() throws Exception;

  /**
   * Marks a facet type that other facets and the host may ask a repository for.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface Exposed
  {
  }
}
