/*
 * Stand-in for Nexus Repository Manager's TaskSupport: a task configured by the scheduler, then called.
 */
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;

import org.sonatype.goodies.common.ComponentSupport;

public abstract class TaskSupport
    extends ComponentSupport
    implements Callable<Object>
{
  private TaskConfiguration configuration;

  private volatile boolean canceled;

  public void configure(final TaskConfiguration configuration) {
    this.configuration = configuration;
  }

  public TaskConfiguration getConfiguration() {
    return configuration;
  }

  public String getName() {
    return configuration.getName();
  }

  public void cancel() {
    canceled = true;
  }

  public boolean isCanceled() {
    return canceled;
  }

  @Override
  public Object call() throws Exception {
    return execute();
  }

  protected abstract Object execute() throws Exception;

  public abstract String getMessage();
}
