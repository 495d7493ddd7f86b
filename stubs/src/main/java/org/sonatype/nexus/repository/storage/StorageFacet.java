/*
 * Stand-in for Nexus Repository Manager's orient StorageFacet: transactions on the component database and the blob
 * store that the configuration's storage.blobStoreName names, under its storage.writePolicy (ALLOW by default).
 */
package org.sonatype.nexus.repository.storage;

import java.io.InputStream;
import java.util.function.Supplier;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public class StorageFacet
    extends FacetSupport
{
  private final DatabaseInstance database;

  private final BlobStoreManager blobStoreManager;

  private BlobStore blobStore;

  private WritePolicy writePolicy;

  private WritePolicySelector writePolicySelector;

  public StorageFacet(final DatabaseInstance database, final BlobStoreManager blobStoreManager) {
    this.database = checkNotNull(database);
    this.blobStoreManager = checkNotNull(blobStoreManager);
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    Object blobStoreName = configuration.attributes("storage").get("blobStoreName");
    blobStore = blobStoreManager.get(String.valueOf(blobStoreName));
    checkState(blobStore != null, "Missing blob store %s", blobStoreName);
    Object policy = configuration.attributes("storage").get("writePolicy");
    writePolicy = policy == null ? WritePolicy.ALLOW : WritePolicy.valueOf(policy.toString());
  }

  public Supplier<StorageTx> txSupplier() {
    return () -> new StorageTx(database, blobStore(), writePolicy, writePolicySelector);
  }

  public BlobStore blobStore() {
    checkState(blobStore != null, "Storage facet not configured");
    return blobStore;
  }

  public void registerWritePolicySelector(final WritePolicySelector writePolicySelector) {
    this.writePolicySelector = checkNotNull(writePolicySelector);
  }

  public TempBlob createTempBlob(final Payload payload, final Iterable<HashAlgorithm> hashAlgorithms) {
    return new FluentBlobs(blobStore()).ingest(payload, hashAlgorithms);
  }

  public TempBlob createTempBlob(final InputStream inputStream, final Iterable<HashAlgorithm> hashAlgorithms) {
    return createTempBlob(new StreamPayload(() -> inputStream, Payload.UNKNOWN_SIZE, null), hashAlgorithms);
  }
}
