/*
 * Stand-in for Nexus Repository Manager's OrientReplicationIngestionService: writes replicated components and assets
 * through the repository's StorageTx.
 */
package org.sonatype.nexus.repository.storage;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.Repository;

public class OrientReplicationIngestionService
{
  public void replicateAsset(
      final Repository repository,
      final String path,
      final NestedAttributesMap assetAttributes,
      final AssetBlob assetBlob)
  {
    replicateAsset(repository, path, assetAttributes, assetBlob, null);
  }

  /**
   * Creates or updates the asset at the path, of the component if one is given, with the attributes and blob.
   */
  public void replicateAsset(
      final Repository repository,
      final String path,
      final NestedAttributesMap assetAttributes,
      final AssetBlob assetBlob,
      @Nullable final Component component)
  {
    inTx(repository, tx -> {
      Bucket bucket = tx.findBucket(repository);
      Asset asset = tx.findAssetWithProperty("name", path, bucket);
      if (asset == null) {
        asset = component == null ? tx.createAsset(bucket, repository.getFormat()) : tx.createAsset(bucket, component);
        asset.name(path);
      }
      asset.attributes().clear();
      asset.attributes().backing().putAll(AttributesMap.copyOf(assetAttributes.backing()));
      tx.attachBlob(asset, assetBlob);
      tx.saveAsset(asset);
      return asset;
    });
  }

  /**
   * Creates or updates the component of the name and version, with the attributes.
   */
  public Component replicateComponent(
      final Repository repository,
      final String name,
      final String version,
      @Nullable final String namespace,
      final NestedAttributesMap componentAttributes)
  {
    // The namespace argument is ignored here, so components are found and created by name and
    // version alone, whereas the real service takes it into account.
    return inTx(repository, tx -> {
      Bucket bucket = tx.findBucket(repository);
      Iterable<Component> found = tx.findComponents(Query.builder().where("name").eq(name).and("version").eq(version)
          .build(), List.of(repository));
      Component component = found.iterator().hasNext() ? found.iterator().next()
          : tx.createComponent(bucket, repository.getFormat()).name(name).version(version);
      component.attributes().clear();
      component.attributes().backing().putAll(AttributesMap.copyOf(componentAttributes.backing()));
      tx.saveComponent(component);
      return component;
    });
  }

  public boolean replicateDeleteAsset(final Repository repository, final String path) {
    return inTx(repository, tx -> {
      Asset asset = tx.findAssetWithProperty("name", path, tx.findBucket(repository));
      if (asset != null) {
        tx.deleteAsset(asset);
      }
      return asset != null;
    });
  }

  private static <T> T inTx(final Repository repository, final Function<StorageTx, T> work) {
    try (StorageTx tx = repository.facet(StorageFacet.class).txSupplier().get()) {
      tx.begin();
      return work.apply(tx);
    }
  }
}
