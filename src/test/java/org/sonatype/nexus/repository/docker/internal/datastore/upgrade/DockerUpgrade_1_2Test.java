/*
 * Checks the 1.2 upgrade on an in-memory H2 database. Migrating before DOCKER_ASSET exists must
 * not fail. Once the table has rows, only the blob path naming EMPTY_LAYER changes kind from
 * MANIFEST to BLOB; a manifest path with that digest and a blob path with another digest keep
 * MANIFEST.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.upgrade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DockerUpgrade_1_2Test
{
  /**
   * The digest whose blob rows the migration retypes.
   */
  private static final String EMPTY_LAYER = "sha256:a3ed95caeb02ffe68cdd9fd84406680ae93d633cb16422d00e8a7c22955b46d4";

  @Test
  public void emptyLayerManifestRowsBecomeBlobs() throws Exception {
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:upgrade12");
         Statement stmt = connection.createStatement()) {
      // Runs before the table exists.
      new DockerUpgrade_1_2().migrate(connection);
      stmt.execute("CREATE TABLE DOCKER_ASSET (PATH VARCHAR(200), KIND VARCHAR(20))");
      stmt.execute("INSERT INTO DOCKER_ASSET VALUES ('/v2/a/blobs/" + EMPTY_LAYER + "', 'MANIFEST'), "
          + "('/v2/a/manifests/" + EMPTY_LAYER + "', 'MANIFEST'), ('/v2/a/blobs/sha256:00', 'MANIFEST')");
      new DockerUpgrade_1_2().migrate(connection);
      List<String> kinds = new ArrayList<>();
      // Ordered by path: blobs/sha256:00 sorts before blobs/sha256:a3…, and both sort before
      // manifests/, which gives MANIFEST, BLOB, MANIFEST.
      try (ResultSet rows = stmt.executeQuery("SELECT KIND FROM DOCKER_ASSET ORDER BY PATH")) {
        while (rows.next()) {
          kinds.add(rows.getString(1));
        }
      }
      assertEquals(List.of("MANIFEST", "BLOB", "MANIFEST"), kinds);
    }
  }
}
