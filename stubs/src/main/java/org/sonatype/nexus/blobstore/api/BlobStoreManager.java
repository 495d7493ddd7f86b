/*
 * Stand-in for Nexus Repository Manager's BlobStoreManager: the blob stores the host holds, by name.
 */
package org.sonatype.nexus.blobstore.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class BlobStoreManager
{
  private final Map<String, BlobStore> stores = new ConcurrentHashMap<>();

  public void add(final BlobStore blobStore) {
    stores.put(blobStore.getName(), blobStore);
  }

  @Nullable
  public BlobStore get(final String name) {
    return stores.get(name);
  }
}
