/*
 * Stand-in for Nexus Repository Manager's ContentStoreSupport: runs work on a DAO of a content store in a session,
 * and commits it.
 */
package org.sonatype.nexus.repository.content.store;

import java.util.function.Function;

import org.apache.ibatis.session.SqlSession;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

public class ContentStoreSupport<T extends ContentDataAccess>
{
  private final DataSessionSupplier sessionSupplier;

  private final String contentStoreName;

  private final Class<T> daoClass;

  public ContentStoreSupport(
      final DataSessionSupplier sessionSupplier,
      final String contentStoreName,
      final Class<T> daoClass)
  {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.contentStoreName = checkNotNull(contentStoreName);
    this.daoClass = checkNotNull(daoClass);
  }

  protected <R> R withDao(final Function<T, R> work) {
    try (SqlSession session = sessionSupplier.openSession(contentStoreName)) {
      R result = work.apply(sessionSupplier.access(session, daoClass));
      session.commit();
      return result;
    }
  }
}
