/*
 * Stand-in for Nexus Repository Manager's ContentFacetSupport: keeps the repository's assets and components in
 * memory, their blobs in the blob store that the configuration's storage.blobStoreName names.
 */
package org.sonatype.nexus.repository.content.facet;

import java.util.NavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.fluent.FluentAssets;
import org.sonatype.nexus.repository.content.fluent.FluentBlobs;
import org.sonatype.nexus.repository.content.fluent.FluentComponents;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.ComponentData;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

public abstract class ContentFacetSupport
    extends FacetSupport
    implements ContentFacet
{
  private final BlobStoreManager blobStoreManager;

  /**
   * Assets and components live only in these in-memory maps, unlike Nexus, which keeps them in its
   * content database.
   */
  private final NavigableMap<String, AssetData> assets = new ConcurrentSkipListMap<>();

  private final NavigableMap<String, ComponentData> components = new ConcurrentSkipListMap<>();

  private ContentFacetStores stores;

  protected ContentFacetSupport(final BlobStoreManager blobStoreManager) {
    this.blobStoreManager = checkNotNull(blobStoreManager);
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);
    String blobStoreName = configuration.attributes("storage").get("blobStoreName", String.class);
    BlobStore blobStore = blobStoreManager.get(String.valueOf(blobStoreName));
    checkState(blobStore != null, "Missing blob store %s", blobStoreName);
    stores = new ContentFacetStores(blobStore, new AssetBlobStore<>());
  }

  public ContentFacetStores stores() {
    checkState(stores != null, "Content facet not initialised");
    return stores;
  }

  @Override
  public FluentBlobs blobs() {
    return new FluentBlobs(stores().blobStore);
  }

  @Override
  public FluentAssets assets() {
    return new FluentAssets(assets, stores().blobStore);
  }

  @Override
  public FluentComponents components() {
    return new FluentComponents(components, assets);
  }
}
