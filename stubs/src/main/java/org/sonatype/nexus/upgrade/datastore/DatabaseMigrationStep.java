/*
 * Stand-in for Nexus Repository Manager's DatabaseMigrationStep: one versioned step of the host's database upgrade.
 */
package org.sonatype.nexus.upgrade.datastore;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

public interface DatabaseMigrationStep
{
  Optional<String> version();

  void migrate(Connection connection) throws Exception;

  /**
   * Whether the database has the table, its name written as the database stores it.
   */
  default boolean tableExists(final Connection connection, final String tableName) throws SQLException {
    try (ResultSet tables = connection.getMetaData().getTables(null, null, tableName, null)) {
      return tables.next();
    }
  }
}
