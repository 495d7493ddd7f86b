/*
 * On startup in the tasks phase, this runs only if a migration step has set the fix-on-start flag.
 * It then collects the names of all Docker hosted repositories and makes sure a content-type fix
 * task covers them. It first asks the scheduler to find and submit a task with the same repository
 * list, and creates and submits a new one only if none is found. The flag must be set before
 * doStart runs, which the 1.18 migration step does.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.upgrade;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.lifecycle.LifecycleSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.text.Strings2;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskConfiguration;
import org.sonatype.nexus.scheduling.TaskScheduler;

/**
 * Manages the repair tasks upon startup
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.datastore.enabled")
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class FixContentTypeTaskManager
    extends LifecycleSupport
    implements EventAware, EventAware.Asynchronous
{
  private final TaskScheduler taskScheduler;

  private final RepositoryManager repositoryManager;

  /**
   * False by default, so a start with no migration schedules nothing.
   */
  private boolean fixOnStart = false;

  @Inject
  public FixContentTypeTaskManager(
      final TaskScheduler taskScheduler,
      final RepositoryManager repositoryManager)
  {
    this.taskScheduler = Preconditions.checkNotNull(taskScheduler);
    this.repositoryManager = repositoryManager;
  }

  public void setFixOnStart(final boolean fixOnStart) {
    this.fixOnStart = fixOnStart;
  }

  @Override
  protected void doStart() throws Exception {
    if (!fixOnStart) {
      return;
    }

    // Names are comma-joined in browse order; for example, Docker hosted repositories "a" and "b"
    // give "a,b".
    String repositoryNames = StreamSupport.stream(repositoryManager.browse().spliterator(), false)
        .filter(this::isDockerHosted)
        .map(Repository::getName)
        .collect(Collectors.joining(","));

    // With no Docker hosted repositories, the result is an empty string and no task is scheduled.
    if (!Strings2.isEmpty(repositoryNames)) {
      // The lookup matches on the exact joined name list, so a different set of repositories does
      // not reuse an existing task.
      boolean hasExistingTask = taskScheduler
          .findAndSubmit(FixContentTypeTaskDescriptor.TYPE_ID, ImmutableMap.of("repositoryName", repositoryNames));
      if (!hasExistingTask) {
        launchNewTask(repositoryNames);
      }
    }
  }

  private boolean isDockerHosted(final Repository repository) {
    // Both the format and the type must match; a Docker proxy or group repository returns false.
    if (repository.getFormat().getValue().equals("docker") &&
        repository.getType().getValue().equals("hosted")) {
      return true;
    }
    return false;
  }

  private void launchNewTask(final String repositoryNames) {
    TaskConfiguration taskConfiguration = taskScheduler
        .createTaskConfigurationInstance(FixContentTypeTaskDescriptor.TYPE_ID);
    taskConfiguration.setString("repositoryName", repositoryNames);
    // The name includes the repository list; for example, "Fix metadata content type - (a,b)".
    taskConfiguration.setName("Fix metadata content type - (" + repositoryNames + ")");
    taskScheduler.submit(taskConfiguration);
  }
}
