/*
 * Migration step for version 1.2 that corrects Docker asset rows: every MANIFEST row whose path
 * ends in blobs/ followed by one fixed digest is given the kind BLOB instead.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.upgrade;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Optional;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.upgrade.datastore.DatabaseMigrationStep;

@Named
@Singleton
public class DockerUpgrade_1_2
    extends ComponentSupport
    implements DatabaseMigrationStep
{
  private static final String DOCKER_ASSET = "DOCKER_ASSET";

  @Override
  public Optional<String> version() {
    return Optional.of("1.2");
  }

  @Override
  public void migrate(final Connection connection) throws Exception {
    // Installations without the Docker asset table skip the step instead of failing on a missing
    // table.
    if (!tableExists(connection, DOCKER_ASSET)) {
      log.debug("Table {} doesn't exists. Upgrade step will be ignored.", DOCKER_ASSET);
      return;
    }

    try (Statement stmt = connection.createStatement()) {
      // The doubled %% in the format becomes a single SQL LIKE wildcard, so the match ignores any
      // repository or path prefix before "blobs/".
      int updated = stmt.executeUpdate(String.format(
          "UPDATE %s SET KIND='BLOB'  WHERE PATH LIKE '%%blobs/%s' AND KIND='MANIFEST'",
          DOCKER_ASSET, "sha256:a3ed95caeb02ffe68cdd9fd84406680ae93d633cb16422d00e8a7c22955b46d4"));
      log.info("Updated {} misconfigured docker asset(s) in all repositories: set docker asset_kind='BLOB'", updated);
    }
  }
}
