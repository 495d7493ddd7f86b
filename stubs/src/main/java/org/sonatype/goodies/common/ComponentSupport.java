/*
 * Stand-in for the Sonatype Goodies ComponentSupport: the base of host components, giving them a logger.
 */
package org.sonatype.goodies.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentSupport
{
  protected final Logger log = LoggerFactory.getLogger(getClass());
}
