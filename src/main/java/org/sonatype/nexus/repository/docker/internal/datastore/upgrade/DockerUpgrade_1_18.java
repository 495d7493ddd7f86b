/*
 * Migration step for version 1.18 that changes no rows itself. It only sets the fix-on-start flag
 * on the content-type task manager, which then schedules the manifest content-type fix when it
 * starts.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.upgrade;

import java.sql.Connection;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;

@Named
@Singleton
public class DockerUpgrade_1_18 extends ComponentSupport implements DatabaseMigrationStep
{
  private final FixContentTypeTaskManager fixContentTypeTaskManager;

  @Inject
  public DockerUpgrade_1_18(final FixContentTypeTaskManager fixContentTypeTaskManager) {
    this.fixContentTypeTaskManager = fixContentTypeTaskManager;
  }

  @Override
  public Optional<String> version() {
    return Optional.of("1.18");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // The connection goes unused, because the real work runs later as a scheduled task.
    fixContentTypeTaskManager.setFixOnStart(true);
  }
}
