/*
 * Stand-in for Nexus Repository Manager's DataSessionSupplier: MyBatis sessions over an in-memory H2 database per
 * content store name; a DAO's schema is created the first time its mapper is handed out.
 */
package org.sonatype.nexus.datastore.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

public class DataSessionSupplier
{
  private final String instance = UUID.randomUUID().toString();

  private final Map<String, SqlSessionFactory> factories = new ConcurrentHashMap<>();

  public SqlSession openSession(final String storeName) {
    return factories.computeIfAbsent(storeName, name -> {
      // Each store gets an in-memory H2 database, so its data lasts only while the JVM runs,
      // unlike Nexus, whose content stores are persistent.
      PooledDataSource dataSource = new PooledDataSource("org.h2.Driver",
          "jdbc:h2:mem:" + name + "-" + instance + ";DB_CLOSE_DELAY=-1", "sa", "");
      return new SqlSessionFactoryBuilder().build(
          new Configuration(new Environment(name, new JdbcTransactionFactory(), dataSource)));
    }).openSession();
  }

  public <T extends ContentDataAccess> T access(final SqlSession session, final Class<T> daoClass) {
    Configuration configuration = session.getConfiguration();
    synchronized (configuration) {
      if (!configuration.hasMapper(daoClass)) {
        configuration.addMapper(daoClass);
        session.getMapper(daoClass).createSchema();
      }
    }
    return session.getMapper(daoClass);
  }
}
