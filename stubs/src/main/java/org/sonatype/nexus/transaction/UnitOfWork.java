/*
 * Stand-in for Nexus Repository Manager's UnitOfWork: the transaction of the work the host does on this thread. The
 * host begins a unit of work around each call, as its request handling does; the transaction is opened on first use
 * and closed when the unit of work ends.
 */
package org.sonatype.nexus.transaction;

import java.util.function.Supplier;

import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkState;

public final class UnitOfWork
{
  private static final ThreadLocal<UnitOfWork> current = new ThreadLocal<>();

  private final Supplier<? extends StorageTx> db;

  private StorageTx tx;

  private UnitOfWork(final Supplier<? extends StorageTx> db) {
    this.db = db;
  }

  public static void begin(final Supplier<? extends StorageTx> db) {
    current.set(new UnitOfWork(db));
  }

  @SuppressWarnings("unchecked")
  public static <T extends StorageTx> T currentTx() {
    UnitOfWork work = current.get();
    checkState(work != null, "No unit of work");
    if (work.tx == null) {
      work.tx = work.db.get();
      work.tx.begin();
    }
    return (T) work.tx;
  }

  public static void end() {
    UnitOfWork work = current.get();
    current.remove();
    if (work.tx != null) {
      work.tx.close();
    }
  }
}
