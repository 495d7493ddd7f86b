/*
 * Stand-in for Nexus Repository Manager's DatabaseMigrationStep: one versioned step of the host's database upgrade.
 */
package org.sonatype.nexus.upgrade.datastore;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public interface DatabaseMigrationStep
{
  Optional<String> version();

  void migrate(Connection connection) throws Exception;

  /**
   * Whether the database has the table, its name written in any case.
   */
  default boolean tableExists(final Connection connection, final String tableName) throws SQLException {
    for (String name : Set.copyOf(
        List.of(tableName, tableName.toUpperCase(Locale.ROOT), tableName.toLowerCase(Locale.ROOT)))) {
      try (ResultSet tables = connection.getMetaData().getTables(null, null, name, null)) {
        if (tables.next()) {
          return true;
        }
      }
    }
    return false;
  }
}
