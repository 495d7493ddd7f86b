/*
 * Rebuilds Docker repository metadata from existing blobs, turning each blob back into a stored
 * asset and, for tags, a component. Each restore entry point picks an asset kind or special case
 * and hands off to a helper. The helper takes the transaction already open in UnitOfWork, finds
 * the repository bucket, and finds or creates the asset keyed by name and digest. It then sets
 * format attributes, attaches the blob and saves. Digests come from the blob's stored hash, except
 * for manifests, whose digest is computed from their content by the injected V2ManifestUtil. V1
 * layer-metadata and tag restores also parse the blob to fill the parent and layerId attributes.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;

import java.io.IOException;
import java.util.Map;
import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.DockerRestoreFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.transaction.UnitOfWork;

@Named
public class DockerRestoreFacetImpl
    extends FacetSupport
    implements DockerRestoreFacet
{
  /**
   * Computes manifest digests from manifest content; only getManifestDigest uses it.
   */
  private final V2ManifestUtil v2ManifestUtil;

  @Inject
  public DockerRestoreFacetImpl(final V2ManifestUtil v2ManifestUtil) {
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
  }

  @Override
  public Asset findAsset(final Repository repository, final String name) {
    StorageFacet storageFacet = repository.facet(StorageFacet.class);
    // Unlike the other methods, which use the current UnitOfWork transaction, this opens its own
    // transaction and closes it when the lookup returns. It only reads, looking up the asset by
    // its name property in this repository's bucket.
    try (StorageTx tx = storageFacet.txSupplier().get()) {
      tx.begin();
      Bucket bucket = tx.findBucket(repository);
      return tx.findAssetWithProperty("name", name, bucket);
    }
  }

  @Override
  public void restoreV2Blob(final String blobName, final AssetBlob assetBlob) {
    doSaveAsset(blobName, assetBlob, AssetKind.BLOB);
  }

  @Override
  public void restoreV2Manifest(final String blobName, final AssetBlob assetBlob, final String name) {
    doSaveManifestAsset(blobName, assetBlob, name);
  }

  @Override
  public void restoreV2Tag(final AssetBlob assetBlob, final String name, final String tag) {
    doSaveTag(assetBlob, name, tag);
  }

  @Override
  public void restoreV2Catalog(final String blobName, final AssetBlob assetBlob) {
    // The catalog, the v2 tags list and the v1 tags list all go through the same path as plain
    // blobs, differing only in the asset_kind recorded.
    doSaveAsset(blobName, assetBlob, AssetKind.CATALOG);
  }

  @Override
  public void restoreV2TagsList(final String blobName, final AssetBlob assetBlob) {
    doSaveAsset(blobName, assetBlob, AssetKind.TAG_LIST);
  }

  @Override
  public void restoreV1Image(final String blobName, final AssetBlob assetBlob) {
    doSaveAsset(blobName, assetBlob, AssetKind.IMAGES);
  }

  @Override
  public void restoreV1LayerMetadata(final String blobName,
                                     final AssetBlob assetBlob,
                                     final String layerId,
                                     final String type) {
    // The consumer parses the layer metadata JSON in the blob and copies its parent field. On
    // IOException it only logs, so doRestoreV1Layer still saves the asset, but without asset_kind
    // or parent.
    doRestoreV1Layer(blobName, assetBlob, layerId, asset -> {
      try {
        Map<String, Object> layerMetadata = DockerFacetUtils.readLayerMetadata(assetBlob.getBlob()::getInputStream);
        asset.formatAttributes().set("asset_kind", AssetKind.LAYER_METADATA.name());
        asset.formatAttributes().set("parent", layerMetadata.get("parent"));
      }
      catch (IOException e) {
        log.error("Unable to restore v1 layer metadata id {} and type {}", layerId, type, e);
      }
    });
  }

  @Override
  public void restoreV1LayerContent(final String blobName,
                                    final AssetBlob assetBlob,
                                    final String layerId,
                                    final String type) {
    doRestoreV1Layer(blobName,
        assetBlob,
        layerId,
        asset -> asset.formatAttributes().set("asset_kind", AssetKind.LAYER_CONTENT.name()));
  }

  @Override
  public void restoreV1LayerAncestry(final String blobName,
                                     final AssetBlob assetBlob,
                                     final String layerId,
                                     final String type) {
    doRestoreV1Layer(blobName,
        assetBlob,
        layerId,
        asset -> asset.formatAttributes().set("asset_kind", AssetKind.LAYER_ANCESTRY.name()));
  }

  @Override
  public void restoreV1Tag(final String blobName, final AssetBlob assetBlob, final String name, final String tag) {
    try {
      // An IOException from reading the layer id is logged here and not passed to the caller.
      doRestoreV1Tag(blobName, assetBlob, name, tag);
    }
    catch (IOException e) {
      log.error("Unable to restore v1 tag", e);
    }
  }

  @Override
  public void restoreV1Tags(final String blobName, final AssetBlob assetBlob) {
    doSaveAsset(blobName, assetBlob, AssetKind.TAG_LIST);
  }

  @TransactionalStoreMetadata
  protected void doRestoreV1Layer(final String blobName,
                                  final AssetBlob assetBlob,
                                  final String layerId,
                                  final Consumer<Asset> updateAsset) {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    // The supplier creates an asset with no component, under the repository format; the helper
    // decides whether it is needed.
    Asset restored = DockerFacetDatabaseUtils.getOrCreateAsset(tx,
        bucket,
        () -> tx.createAsset(bucket, getRepository().getFormat()),
        blobName,
        getDigest(assetBlob));

    restored.formatAttributes().set("layerId", layerId);
    // The consumer runs after layerId is set and before the blob is attached, so the kind-specific
    // attributes are in place when the asset is saved.
    updateAsset.accept(restored);
    tx.attachBlob(restored, assetBlob);
    // Copies the asset's last-modified value into its content attributes before the save.
    Content.applyToAsset(restored, Content.maintainLastModified(restored, null));
    Content.maintainLastModified(restored, null);
    tx.saveAsset(restored);
  }

  @TransactionalStoreMetadata
  protected void doRestoreV1Tag(final String blobName,
                                final AssetBlob assetBlob,
                                final String image,
                                final String tag) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    // Finds or creates the component for this image and tag, so the tag asset below can be created
    // under it.
    Component tagComponent = DockerFacetDatabaseUtils.getOrCreateTagComponent(tx,
        bucket,
        getRepository(),
        image,
        tag);
    // The component gets the layer id and is saved before the asset is looked up, and the same id
    // is then set on the asset.
    String layerId = updateComponentWithLayerId(assetBlob, tx, tagComponent);
    Asset restored = DockerFacetDatabaseUtils.getOrCreateAsset(tx,
        bucket,
        () -> tx.createAsset(bucket, tagComponent),
        blobName,
        getDigest(assetBlob));
    restored.formatAttributes().set("layerId", layerId);
    restored.formatAttributes().set("asset_kind", AssetKind.TAG.name());

    attachAndSave(assetBlob, tx, restored);
  }

  /**
   * Opens the tag blob's stream through the supplier, reads the layer id it names, and stores it
   * on the component. The component is saved in the caller's transaction and the id is returned
   * for reuse on the asset.
   */
  private String updateComponentWithLayerId(AssetBlob assetBlob, StorageTx tx, Component tagComponent)
      throws IOException
  {
    InputStreamSupplier tagContent = assetBlob.getBlob()::getInputStream;
    String layerId = DockerFacetUtils.readLayerId(tagContent);
    tagComponent.formatAttributes().set("layerId", layerId);
    tx.saveComponent(tagComponent);
    return layerId;
  }

  @TransactionalStoreMetadata
  protected void doSaveAsset(final String path, final AssetBlob assetBlob, final AssetKind assetKind) {
    StorageTx tx = UnitOfWork.currentTx();

    Bucket bucket = tx.findBucket(getRepository());
    // The path is the asset name, and together with the blob digest it decides whether an existing
    // asset is reused.
    Asset asset = DockerFacetDatabaseUtils.getOrCreateAsset(tx,
        bucket,
        () -> tx.createAsset(bucket, getRepository().getFormat()),
        path,
        getDigest(assetBlob));
    asset.formatAttributes().set("asset_kind", assetKind.name());

    attachAndSave(assetBlob, tx, asset);
  }

  @TransactionalStoreMetadata
  protected void doSaveTag(final AssetBlob assetBlob, final String name, final String tag) {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    Component component = DockerFacetDatabaseUtils.getOrCreateTagComponent(tx,
        bucket,
        getRepository(),
        name,
        tag);

    // Tag assets are resolved from the component, image name and tag rather than from a blob path.
    // No asset_kind is set here.
    Asset asset = DockerFacetDatabaseUtils.getOrCreateTagAsset(tx,
        bucket,
        component,
        name,
        tag,
        getDigest(assetBlob));

    attachAndSave(assetBlob, tx, asset);
  }

  @TransactionalStoreMetadata
  protected void doSaveManifestAsset(final String path, final AssetBlob assetBlob, final String name) {
    StorageTx tx = UnitOfWork.currentTx();

    Bucket bucket = tx.findBucket(getRepository());
    // The digest is computed by reading the whole manifest, not taken from the blob hashes, and
    // the given path is only used in the error message.
    Asset asset = DockerFacetDatabaseUtils.getOrCreateManifestAsset(tx,
        bucket,
        getRepository().getFormat(),
        name,
        getManifestDigest(path, assetBlob));

    attachAndSave(assetBlob, tx, asset);
  }

  /**
   * Shared tail of the save helpers: attach the blob, refresh last-modified content attributes,
   * then persist.
   */
  private void attachAndSave(final AssetBlob assetBlob, final StorageTx tx, final Asset asset) {
    tx.attachBlob(asset, assetBlob);
    Content.applyToAsset(asset, Content.maintainLastModified(asset, null));
    tx.saveAsset(asset);
  }

  private DockerDigest getDigest(final AssetBlob assetBlob) {
    HashCode hashCode = assetBlob.getHashes().get(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM);
    // Builds the digest from the algorithm name and the hex form of the hash stored on the blob
    // under DOCKER_DIGEST_ALGORITHM.
    return new DockerDigest(DockerFacetUtils.DOCKER_DIGEST_ALGORITHM.name(), hashCode.toString());
  }

  private DockerDigest getManifestDigest(final String path, final AssetBlob assetBlob) {
    try {
      return v2ManifestUtil.manifestDigest(assetBlob.getBlob()::getInputStream);
    }
    catch (IOException e) {
      // Turns the checked exception into an unchecked one, so the failure reaches the caller of
      // restoreV2Manifest.
      throw new RuntimeException("Unable to generate digest for " + path, e);
    }
  }
}
