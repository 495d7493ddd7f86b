/*
 * Stand-in for Nexus Repository Manager's FluentAssetBuilder: finds, or saves with kind, component and blob, the
 * asset at a path.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.store.AssetBlobData;
import org.sonatype.nexus.repository.content.store.AssetData;
import org.sonatype.nexus.repository.content.store.ComponentData;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public class FluentAssetBuilder
{
  private final Map<String, AssetData> assets;

  private final BlobStore blobStore;

  private final String path;

  private String kind;

  private Component component;

  private Blob blob;

  private Map<HashAlgorithm, HashCode> checksums;

  public FluentAssetBuilder(final Map<String, AssetData> assets, final BlobStore blobStore, final String path) {
    this.assets = assets;
    this.blobStore = blobStore;
    this.path = path;
  }

  public FluentAssetBuilder kind(final String kind) {
    this.kind = kind;
    return this;
  }

  public FluentAssetBuilder component(final Component component) {
    this.component = component;
    return this;
  }

  /**
   * Saves a copy of the temporary blob, which its owner closes.
   */
  public FluentAssetBuilder blob(final TempBlob tempBlob) {
    return blob(blobStore.create(tempBlob.get(), tempBlob.getBlob().getHeaders()), tempBlob.getHashes());
  }

  public FluentAssetBuilder blob(final Blob blob, final Map<HashAlgorithm, HashCode> checksums) {
    this.blob = blob;
    this.checksums = checksums;
    return this;
  }

  public Optional<FluentAsset> find() {
    return Optional.ofNullable(assets.get(path));
  }

  public FluentAsset save() {
    AssetData asset = assets.computeIfAbsent(path, p -> new AssetData(assets, blobStore, p));
    if (kind != null) {
      asset.setKind(kind);
    }
    if (component != null) {
      asset.setComponent((ComponentData) component);
    }
    if (blob != null) {
      Map<String, String> hashes = new HashMap<>();
      checksums.forEach((algorithm, hash) -> hashes.put(algorithm.name(), hash.toString()));
      asset.setBlob(new AssetBlobData(new BlobRef(blobStore.getName(), blob.getId()),
          blob.getHeaders().get(BlobStore.CONTENT_TYPE_HEADER), hashes));
    }
    return asset;
  }
}
