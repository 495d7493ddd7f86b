/*
 * Stand-in for the Sonatype Goodies LifecycleSupport: start() runs the component's doStart().
 */
package org.sonatype.goodies.lifecycle;

import org.sonatype.goodies.common.ComponentSupport;

public class LifecycleSupport
    extends ComponentSupport
{
  public void start() throws Exception {
    doStart();
  }

  protected void doStart() throws Exception {
    // nothing by default
  }
}
