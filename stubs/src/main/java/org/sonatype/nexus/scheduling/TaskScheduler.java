/*
 * Stand-in for Nexus Repository Manager's TaskScheduler: knows the task descriptors the host registers and creates
 * their tasks through the host's factory; a submitted task runs at once, on the caller's thread.
 */
package org.sonatype.nexus.scheduling;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import static com.google.common.base.Preconditions.checkArgument;

public class TaskScheduler
{
  private final Function<Class<?>, TaskSupport> taskFactory;

  private final List<TaskDescriptorSupport> descriptors;

  private final List<TaskConfiguration> configurations = new ArrayList<>();

  public TaskScheduler(final Function<Class<?>, TaskSupport> taskFactory, final TaskDescriptorSupport... descriptors) {
    this.taskFactory = taskFactory;
    this.descriptors = List.of(descriptors);
  }

  public TaskConfiguration createTaskConfigurationInstance(final String typeId) {
    descriptor(typeId);
    return new TaskConfiguration(typeId);
  }

  /**
   * Runs the configured task now; the configuration is kept for later runs.
   */
  public void submit(final TaskConfiguration configuration) {
    if (!configurations.contains(configuration)) {
      configurations.add(configuration);
    }
    TaskSupport task = taskFactory.apply(descriptor(configuration.getTypeId()).getType());
    task.configure(configuration);
    // A task's failure is thrown to the caller here, whereas Nexus runs the task on its own
    // threads and submit returns at once.
    try {
      task.call();
    }
    catch (Exception e) {
      throw new IllegalStateException("Task " + configuration.getName() + " failed", e);
    }
  }

  /**
   * Runs again an earlier configuration of the type whose properties hold the given ones; false when there is none.
   */
  public boolean findAndSubmit(final String typeId, final Map<String, String> properties) {
    Optional<TaskConfiguration> existing = configurations.stream()
        .filter(configuration -> configuration.getTypeId().equals(typeId))
        .filter(configuration -> configuration.asMap().entrySet().containsAll(properties.entrySet()))
        .findFirst();
    existing.ifPresent(this::submit);
    return existing.isPresent();
  }

  public List<TaskConfiguration> listTaskConfigurations() {
    return List.copyOf(configurations);
  }

  private TaskDescriptorSupport descriptor(final String typeId) {
    Optional<TaskDescriptorSupport> descriptor = descriptors.stream()
        .filter(candidate -> candidate.getId().equals(typeId))
        .findFirst();
    checkArgument(descriptor.isPresent(), "No task descriptor %s", typeId);
    return descriptor.get();
  }
}
