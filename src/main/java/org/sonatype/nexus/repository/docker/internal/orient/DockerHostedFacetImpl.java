/*
 * Stores Docker registry content for a hosted repository in Orient-backed storage, serving both
 * the V1 API (images index, layer metadata, layer content, checksums, tags) and the V2 API (blobs,
 * manifests by tag or digest, tag lists), plus import methods that skip parts of the normal
 * checks. Most public writes buffer the payload into a TempBlob hashed with HASH_ALGORITHMS, then
 * hand it to a protected do* method annotated to run in a storage transaction. That method finds
 * the asset by a name built with DockerFacetUtils and creates it on first write. V1 layers follow
 * a fixed order: metadata is put first and flagged inProgress, then content is stored and a
 * checksum recorded, and doPutLayerChecksum clears the flag; reads treat inProgress layers as
 * missing. File-based variants compute checksums from a file on disk and ingest it through the
 * hard-link helper instead of a temp blob.
 */
package org.sonatype.nexus.repository.docker.internal.orient;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.HashAlgorithmHelper;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.orient.entity.AttachedEntityHelper;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerAttributes;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.DockerV1Utility;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.UploadManagerImpl;
import org.sonatype.nexus.repository.docker.internal.V1Exception;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.V2TagListResult;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerAssetSearch;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerHostedFacetSupport;
import org.sonatype.nexus.repository.mime.ContentValidator;
import org.sonatype.nexus.repository.storage.Asset;
import org.sonatype.nexus.repository.storage.AssetBlob;
import org.sonatype.nexus.repository.storage.AssetManager;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.ContentValidatorSelector;
import org.sonatype.nexus.repository.storage.OrientHardLinkHelper;
import org.sonatype.nexus.repository.storage.Query;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;
import org.sonatype.nexus.repository.transaction.TransactionalDeleteBlob;
import org.sonatype.nexus.repository.transaction.TransactionalStoreBlob;
import org.sonatype.nexus.repository.transaction.TransactionalStoreMetadata;
import org.sonatype.nexus.repository.transaction.TransactionalTouchBlob;
import org.sonatype.nexus.repository.transaction.TransactionalTouchMetadata;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.transaction.Transactional;
import org.sonatype.nexus.transaction.UnitOfWork;

import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.blobName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readImagesIndex;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readLayerId;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readLayerMetadata;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.validateContentDigest;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.validateLayerId;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.validateTagName;
import static org.sonatype.nexus.repository.docker.internal.orient.DockerFacetDatabaseUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.orient.DockerFacetDatabaseUtils.calculateChecksum;
import static org.sonatype.nexus.repository.docker.internal.orient.DockerFacetDatabaseUtils.findAsset;
import static org.sonatype.nexus.repository.docker.internal.orient.DockerFacetDatabaseUtils.findComponent;
import static org.sonatype.nexus.repository.docker.internal.orient.DockerFacetDatabaseUtils.saveAsset;
import static org.sonatype.nexus.repository.docker.internal.orient.DockerFacetDatabaseUtils.toContent;

/**
 * A {@link DockerHostedFacet} that persists Docker Registry artifacts in a {@link StorageFacet}.
 */
@Named
public class DockerHostedFacetImpl
    extends DockerHostedFacetSupport
{
  /**
   * Parses, validates and digests V2 manifests, and on tag reads may downgrade the manifest to the
   * requested schema version.
   */
  private final V2ManifestUtil v2ManifestUtil;

  /**
   * Finds asset names by content digest across the whole repository; used as the fallback for
   * digest reads and to find tag assets when a manifest is deleted.
   */
  private final DockerAssetSearch dockerAssetSearch;

  /**
   * Decides whether an asset's last-downloaded time should be refreshed; see maybeMarkDownloaded.
   */
  private final AssetManager assetManager;

  /**
   * Used only by the file-based paths. The test-style constructor leaves it null, so those paths
   * need an instance built by the injected constructor.
   */
  private final OrientHardLinkHelper hardLinkHelper;

  /**
   * Computes checksums of files on disk for the hard-link paths. It is null under the second
   * constructor, like hardLinkHelper.
   */
  private final HashAlgorithmHelper hashAlgorithmHelper;

  /**
   * Supplies the content validator that getContentType uses to decide the content type of
   * hard-linked uploads.
   */
  private final ContentValidatorSelector contentValidatorSelector;

  /**
   * Not final because it can only be built once the configuration is known in doInit. It stays
   * null before that, which is why doConfigure checks it.
   */
  private DockerWritePolicySelector dockerWritePolicySelector;

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    // The superclass is initialised first, so the repository and its facets are available when the
    // selector is registered below.
    super.doInit(configuration);

    // The selector is built from the configuration and registered with the storage facet, so that
    // facet asks it for the write policy that applies to this repository's assets.
    dockerWritePolicySelector = new DockerWritePolicySelector(configuration);
    getRepository().facet(StorageFacet.class).registerWritePolicySelector(dockerWritePolicySelector);
  }

  /**
   * Injection constructor. The upload lock size comes from the nexus.docker.upload.lock.size
   * property, 64 when the property is unset, and is passed to the superclass. Every collaborator
   * except assetManager is null-checked here.
   */
  @Inject
  public DockerHostedFacetImpl(
      final V2ManifestUtil v2ManifestUtil,
      final AssetManager assetManager,
      final DockerAssetSearch dockerAssetSearch,
      final OrientHardLinkHelper hardLinkHelper,
      final HashAlgorithmHelper hashAlgorithmHelper,
      final ContentValidatorSelector contentValidatorSelector,
      @Named("${nexus.docker.upload.lock.size:-64}")
      final int uploadLockSize)
  {
    super(uploadLockSize);
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
    this.assetManager = assetManager;
    this.dockerAssetSearch = Preconditions.checkNotNull(dockerAssetSearch);
    this.hardLinkHelper = Preconditions.checkNotNull(hardLinkHelper);
    this.hashAlgorithmHelper = Preconditions.checkNotNull(hashAlgorithmHelper);
    this.contentValidatorSelector = Preconditions.checkNotNull(contentValidatorSelector);

  }

  /**
   * Takes a ready-made upload manager instead of a lock size. The hard-link helper, hash helper
   * and content validator selector stay null, so putLayerContent with a File,
   * saveUploadToAssetViaHardLink, importV1LayerContent with a File and getContentType all need the
   * injected constructor.
   */
  public DockerHostedFacetImpl(
      final UploadManager uploadManager,
      final V2ManifestUtil v2ManifestUtil,
      final AssetManager assetManager,
      final DockerAssetSearch dockerAssetSearch)
  {
    super(Preconditions.checkNotNull(uploadManager));
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
    this.assetManager = assetManager;
    this.dockerAssetSearch = Preconditions.checkNotNull(dockerAssetSearch);
    this.hardLinkHelper = null;
    this.hashAlgorithmHelper = null;
    this.contentValidatorSelector = null;
  }

  @Override
  protected UploadManager createUploadManager(final int uploadLocksSize) {
    // The blob store is fetched through a supplier each time the upload manager needs it, not at
    // construction, so the storage facet only has to be attached by the time uploads happen.
    return new UploadManagerImpl(() -> facet(StorageFacet.class).blobStore(), uploadLocksSize);
  }

  @TransactionalTouchBlob
  @Override
  public Content getImagesIndex(final String name) throws IOException {
    // The unit of work opened by the transactional annotation supplies the transaction; this
    // method has to be called through that interception.
    StorageTx tx = UnitOfWork.currentTx();
    String imagesIndexAssetName = DockerFacetUtils.v1imagesIndexName(name);

    Asset asset = findAsset(tx, tx.findBucket(getRepository()), imagesIndexAssetName);
    // A repository name that has never had an images index pushed yields ImagesNotFound rather
    // than an empty index. requireBlob below fails if the asset exists but its blob does not.
    if (asset == null) {
      throw new V1Exception.ImagesNotFound();
    }
    return toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  @Override
  public void putImagesIndex(final String name, final Payload content) throws IOException {
    // The temp blob lives only for this try block, so doPutImagesIndex must finish reading and
    // storing it before the block closes it.
    try (TempBlob imagesIndexContent = facet(StorageFacet.class).createTempBlob(content, HASH_ALGORITHMS)) {
      // Parse and validate the content before putting it in the store.
      // We don't need the return value but we want to check the input
      DockerFacetUtils.readImagesIndex(imagesIndexContent);
      // Both the buffered content and the original payload are passed on; the merge path reads the
      // temp blob a second time, so it has to stay open for the whole call.
      doPutImagesIndex(name, imagesIndexContent, content);
    }
  }

  /**
   * On the first push for a name, the body is stored as is. On later pushes, the stored index and
   * the new one are merged, and the merged JSON replaces the stored blob.
   */
  @TransactionalStoreBlob
  protected void doPutImagesIndex(final String name, final TempBlob imagesIndexContent, final Payload payload) 
      throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    String imagesIndexAssetName = DockerFacetUtils.v1imagesIndexName(name);

    // A found asset means a previous push; only the creation branch sets asset_kind, so existing
    // assets keep their original attributes.
    Asset imagesIndexAsset = findAsset(tx, bucket, imagesIndexAssetName);
    if (imagesIndexAsset == null) {
      imagesIndexAsset = tx.createAsset(bucket, getRepository().getFormat());
      imagesIndexAsset.name(imagesIndexAssetName);
      // asset_kind marks this asset as an images index among the repository's other Docker assets.
      imagesIndexAsset.formatAttributes().set("asset_kind", AssetKind.IMAGES.name());

      saveAsset(tx, imagesIndexAsset, imagesIndexContent, payload);
    }
    else {
      // Merge the indexes
      List<Map<String, Object>> mergedIndex = DockerV1Utility.mergeIndexes(
          readImagesIndex(blobStreamSupplier(tx, imagesIndexAsset)),
          readImagesIndex(imagesIndexContent));

      // The merged list is serialised into a byte array so the supplier can open a fresh stream as
      // many times as saveAsset needs to read it.
      byte[] buf = mapper.writeValueAsBytes(mergedIndex);
      InputStreamSupplier indexStreamSupplier = () -> new ByteArrayInputStream(buf);

      // The merged bytes are stored under the same asset, together with the original request
      // payload that did not contain them.
      saveAsset(tx, imagesIndexAsset, indexStreamSupplier, payload);
    }
  }

  @TransactionalTouchBlob
  @Override
  public Content getLayerMetadata(final String layerId) throws IOException {
    // The layer id is validated before any lookup, so malformed ids never reach the storage query.
    validateLayerId(layerId);
    StorageTx tx = UnitOfWork.currentTx();

    // findMetadataAsset throws ImageNotFound both for a missing layer and for one still
    // inProgress, so a half-pushed layer cannot be read.
    Asset metadataAsset = findMetadataAsset(tx, layerId);
    Content content = toContent(metadataAsset, tx.requireBlob(metadataAsset.requireBlobRef()));
    NestedAttributesMap metadataFormatAttributes = metadataAsset.formatAttributes();
    // The size and payload checksum recorded by doPutLayerContent are copied from the asset
    // attributes into the returned content's attributes, so they travel with the response.
    content.getAttributes().set("X-Docker-Size", metadataFormatAttributes.get("X-Docker-Size"));
    content.getAttributes().set("X-Docker-Checksum-Payload", metadataFormatAttributes.get("X-Docker-Checksum-Payload"));

    return content;
  }

  @Override
  public void putLayerMetadata(final String layerId, final Payload content) throws IOException {
    // The id is validated before the payload is buffered, so a bad id fails without writing a temp
    // blob.
    validateLayerId(layerId);
    try (TempBlob layerMetadataContent = facet(StorageFacet.class).createTempBlob(content, HASH_ALGORITHMS)) {
      doPutLayerMetadata(layerId, layerMetadataContent, content);
    }
  }

  @TransactionalStoreBlob
  protected void doPutLayerMetadata(final String layerId, final TempBlob layerMetadataContent, final Payload payload)
      throws IOException
  {
    // Parsing happens before the transaction looks anything up; unreadable JSON fails at this
    // line.
    Map<String, Object> layerMetadata = readLayerMetadata(layerMetadataContent);

    if (!layerMetadata.containsKey("id")) {
      throw new V1Exception.InvalidLayerMetadata("Missing key 'id' in JSON");
    }

    // The id inside the JSON must equal the id in the request path; for example, a body with id
    // "a" sent for layer "b" is rejected.
    if (!layerMetadata.get("id").equals(layerId)) {
      throw new V1Exception.InvalidLayerMetadata("JSON data contains invalid id");
    }

    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    String metadataAssetName = DockerFacetUtils.v1layerMetadataName(layerId);

    // A root layer has no parent key, so parentId is null and the parent checks below are skipped.
    String parentId = (String) layerMetadata.get("parent");
    Asset parentAsset = null;
    List<String> ancestry = null;

    if (parentId != null) {
      parentAsset = findAsset(tx, bucket, DockerFacetUtils.v1layerMetadataName(parentId));

      // The image in a layer always depends on its parent.
      // If it's not available, throw an exception..
      if (parentAsset == null ||
          Boolean.TRUE.equals(parentAsset.formatAttributes().get("inProgress"))) {
        throw new V1Exception.InvalidLayerMetadata("Image depends on a non existing parent");
      }
    }

    // If the parent exists, compute this image ancestry list from it.
    if (parentAsset != null) {
      // The child's ancestry starts as the parent's list, which is already ordered newest first.
      ancestry = parentAsset.formatAttributes().get("ancestry", DockerAttributes.T_ANCESTRY);
    }

    // Covers both a root layer and a parent whose ancestry attribute is absent.
    if (ancestry == null) {
      ancestry = Lists.newArrayList();
    }

    // The layer itself goes in front. For example, a parent ancestry of [p, g] and layer L gives
    // [L, p, g]; a root layer L gives [L].
    ancestry.add(0, layerId);
    Asset metadataAsset = findAsset(tx, bucket, metadataAssetName);
    // A first push creates the asset flagged inProgress, which hides it from every reader that
    // goes through findMetadataAsset until doPutLayerChecksum clears the flag.
    if (metadataAsset == null) {
      metadataAsset = tx.createAsset(bucket, getRepository().getFormat());
      metadataAsset.name(metadataAssetName);

      NestedAttributesMap metadataFormatAttributes = metadataAsset.formatAttributes();
      metadataFormatAttributes.set("layerId", layerId);
      metadataFormatAttributes.set("asset_kind", AssetKind.LAYER_METADATA.name());
      metadataFormatAttributes.set("inProgress", true);
    }
    else {
      NestedAttributesMap metadataFormatAttributes = metadataAsset.formatAttributes();
      // Only a layer still in progress may have its metadata sent again; once the checksum has
      // been confirmed, the layer is final and a repeat push gets ImageAlreadyExists.
      if (!Boolean.TRUE.equals(metadataFormatAttributes.get("inProgress"))) {
        throw new V1Exception.ImageAlreadyExists();
      }

      // Clear checksum - if one exists. We need to compute another one.
      metadataFormatAttributes.remove("X-Docker-Checksum-Payload");
    }

    AttributesMap metadataFormatAttributes = metadataAsset.formatAttributes();
    // parent is written even when null, so a re-sent root layer replaces any parent recorded
    // earlier.
    metadataFormatAttributes.set("parent", parentId);
    metadataFormatAttributes.set("ancestry", ancestry);

    // The JSON key architecture is stored under the attribute name arch.
    metadataFormatAttributes.set("arch", layerMetadata.get("architecture"));
    metadataFormatAttributes.set("os", layerMetadata.get("os"));

    // The metadata JSON becomes the asset's blob; the attributes set above are saved along with
    // it.
    saveAsset(tx, metadataAsset, layerMetadataContent, payload);
  }

  @TransactionalTouchBlob
  @Override
  public Content getLayerContent(final String layerId) throws IOException {
    validateLayerId(layerId);
    StorageTx tx = UnitOfWork.currentTx();
    String layerAssetName = DockerFacetUtils.v1layerContentName(layerId);

    // The result is discarded; the call is made only for its exception, so content is never served
    // for a layer whose metadata is missing or still in progress.
    findMetadataAsset(tx, layerId);

    // fetch the blob, this will throw an exception if it's missing
    Asset layerAsset = findAsset(tx, tx.findBucket(getRepository()), layerAssetName);
    // Metadata can exist without content when only the first step of a push has run, hence this
    // separate ImageNotFound.
    if (layerAsset == null) {
      throw new V1Exception.ImageNotFound();
    }
    return toContent(layerAsset, tx.requireBlob(layerAsset.requireBlobRef()));
  }

  @Override
  public void putLayerContent(final String layerId, final Payload content) throws IOException {
    validateLayerId(layerId);
    // The buffered content is closed when this block ends, after doPutLayerContent has stored it.
    try (TempBlob layerContent = facet(StorageFacet.class).createTempBlob(content, HASH_ALGORITHMS)) {
      doPutLayerContent(layerId, layerContent, content);
    }
  }

  @Override
  public void putLayerContent(final String layerId, final Payload payload, final File content) throws IOException {
    validateLayerId(layerId);
    doPutLayerContent(layerId, payload, content);
  }

  /**
   * Content may be stored only after the metadata has been put and before its checksum has been
   * confirmed; getMetadataAttributes enforces both conditions.
   */
  @TransactionalStoreBlob
  protected void doPutLayerContent(final String layerId, final TempBlob layerContent, final Payload payload)
      throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    String metadataAssetName = DockerFacetUtils.v1layerMetadataName(layerId);
    Asset metadataAsset = findAsset(tx, bucket, metadataAssetName);

    // The attributes map is fetched before the content is stored, so an out-of-order push fails
    // before any layer blob is written.
    AttributesMap metadataFormatAttributes = getMetadataAttributes(metadataAsset);

    // getLayerAsset reuses an existing content asset, so re-sending content for an in-progress
    // layer replaces the blob instead of adding a second asset.
    Asset layerAsset = getLayerAsset(layerId, tx, bucket);
    saveAsset(tx, layerAsset, layerContent, payload);

    // The size is read after saveAsset, so it reflects the blob just stored.
    metadataFormatAttributes.set("X-Docker-Size", layerAsset.size());
    // The checksum is computed from both the metadata and the new layer asset. A re-sent layer or
    // metadata therefore gets a fresh value, which doPutLayerChecksum later compares against the
    // client's.
    metadataFormatAttributes.set("X-Docker-Checksum-Payload",
        calculateChecksum(tx, metadataAsset, layerAsset).toString());
    // The metadata asset is saved explicitly, because the attribute changes above would otherwise
    // stay unsaved in this transaction.
    tx.saveAsset(metadataAsset);
  }

  @TransactionalStoreBlob
  protected void doPutLayerContent(final String layerId, final Payload payload, final File content) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    String metadataAssetName = DockerFacetUtils.v1layerMetadataName(layerId);
    Asset metadataAsset = findAsset(tx, bucket, metadataAssetName);

    AttributesMap metadataFormatAttributes = getMetadataAttributes(metadataAsset);

    Asset layerAsset = getLayerAsset(layerId, tx, bucket);
    // Checksums come from the file itself, so the hard-link helper receives the hashes of the
    // bytes it ingests.
    Map<HashAlgorithm, HashCode> checksums = hashAlgorithmHelper.calculateChecksums(content, HASH_ALGORITHMS);
    // Instead of a temp blob, the file is ingested through the hard-link helper; the remaining
    // steps match the TempBlob variant.
    AssetBlob layerContent = hardLinkHelper.ingestHardLink(tx, content, checksums);
    saveAsset(tx, layerAsset, layerContent, payload);

    metadataFormatAttributes.set("X-Docker-Size", layerAsset.size());
    metadataFormatAttributes.set("X-Docker-Checksum-Payload",
        calculateChecksum(tx, metadataAsset, layerAsset).toString());
    tx.saveAsset(metadataAsset);
  }

  /**
   * Last step of a V1 layer push: the checksum sent by the client must equal the one recorded when
   * the content was stored, and a match publishes the layer.
   */
  @TransactionalStoreMetadata
  @Override
  public void doPutLayerChecksum(final String layerId, final String checksum) {
    StorageTx tx = UnitOfWork.currentTx();
    String metadataAssetName = DockerFacetUtils.v1layerMetadataName(layerId);

    Asset metadataAsset = findAsset(tx, tx.findBucket(getRepository()), metadataAssetName);
    if (metadataAsset == null) {
      throw new V1Exception.ImageNotFound();
    }

    AttributesMap metadataFormatAttributes = metadataAsset.formatAttributes();
    // A completed layer cannot have its checksum set again.
    if (!Boolean.TRUE.equals(metadataFormatAttributes.get("inProgress"))) {
      throw new V1Exception.ImageAlreadyExists("Cannot set this image checksum");
    }

    // If content was never put, no checksum is stored, so this comparison fails and the client
    // gets InvalidChecksum rather than success.
    Object actualChecksum = metadataFormatAttributes.get("X-Docker-Checksum-Payload");
    if (!checksum.equals(actualChecksum)) {
      log.error("Wrong checksum. Actual: {}; Expected: {}", actualChecksum, checksum);

      throw new V1Exception.InvalidChecksum("Checksum mismatch");
    }

    // Removing inProgress is what makes the layer visible to getLayerMetadata, getLayerContent,
    // getLayerAncestry and doPutTag.
    metadataFormatAttributes.remove("inProgress");
    tx.saveAsset(metadataAsset);
  }

  @TransactionalTouchMetadata
  @Override
  public Content getLayerAncestry(final String layerId) throws IOException {
    validateLayerId(layerId);
    StorageTx tx = UnitOfWork.currentTx();

    // Throws ImageNotFound for a missing or in-progress layer before the tag scan runs.
    Asset metadataAsset = findMetadataAsset(tx, layerId);

    // Find the tag assets referencing this layer and update their last downloaded time.
    String where = String.format("%s IS NOT NULL AND %s.%s.%s = :layerId",
        "component", "attributes", getRepository().getFormat(), "layerId");

    Map<String, Object> parameters = new HashMap<>();
    parameters.put("layerId", layerId);

    Iterable<Asset> tagAssets = tx.findAssets(where, parameters, ImmutableList.of(getRepository()), null);
    for (Asset tagAsset : tagAssets) {
      // Each matching tag asset is saved only when the asset manager reports its last-downloaded
      // time changed.
      maybeMarkDownloaded(tx, tagAsset);
    }

    // The stored ancestry list is written out as a JSON array, newest layer first.
    String ancestry = mapper.writeValueAsString(metadataAsset.formatAttributes().get("ancestry"));
    return new Content(new StringPayload(ancestry, "application/json"));
  }

  @Transactional
  @Override
  public Content getTags(final String name) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();

    // All components with this repository name are taken regardless of version, so each version
    // maps to one tag.
    Iterable<Component> tagComponents = findComponents(tx, name);
    Map<String, String> tags = new HashMap<>();
    for (Component tagComponent : tagComponents) {
      // Versions are map keys, so a repeated version keeps the last layerId seen. Components
      // without a layerId map to null.
      tags.put(tagComponent.version(), tagComponent.formatAttributes().get("layerId", String.class));
    }

    // An empty result is reported as an unknown repository, not as an empty tag map.
    if (tags.isEmpty()) {
      throw new V1Exception.RepositoryNotFound();
    }
    return new Content(new StringPayload(mapper.writeValueAsString(tags), "application/json"));
  }

  @TransactionalTouchMetadata
  @Override
  public Content getTag(final String name, final String tag) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    // The component and the V1 tag asset must both exist; a missing one gives TagNotFound.
    Component tagComponent = findComponent(tx, getRepository(), name, tag);
    if (tagComponent == null) {
      throw new V1Exception.TagNotFound();
    }

    String tagAssetName = DockerFacetUtils.v1tagName(name, tag);
    Asset tagAsset = findAsset(tx, tx.findBucket(getRepository()), tagAssetName);

    if (tagAsset == null) {
      throw new V1Exception.TagNotFound();
    }

    String layerId = tagComponent.formatAttributes().get("layerId", String.class);
    // The body is the layer id encoded as a JSON string, so layer abc is returned with surrounding
    // quotes.
    Content content = new Content(new StringPayload(mapper.writeValueAsString(layerId), "application/json"));

    // Details of the tag asset, using HASH_ALGORITHMS, are copied into the content attributes, so
    // the response describes the stored tag even though its body is rebuilt.
    Content.extractFromAsset(tagAsset, HASH_ALGORITHMS, content.getAttributes());

    return content;
  }

  @Override
  public void putTag(final String name,
                     final String tag,
                     final Map<String, String> daemonMetadata,
                     final Payload content) throws IOException
  {
    // The tag name is checked before the body is buffered.
    validateTagName(tag);
    try (TempBlob tagContent = facet(StorageFacet.class).createTempBlob(content, HASH_ALGORITHMS)) {
      doPutTag(name, tag, daemonMetadata, tagContent, content);
    }
  }

  @TransactionalStoreBlob
  protected void doPutTag(final String name,
                          final String tag,
                          final Map<String, String> daemonMetadata,
                          final TempBlob tagContent,
                          final Payload payload) throws IOException
  {
    // A V1 tag can only be set once an images index exists for the name and the referenced layer
    // is complete.
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    String imageIndexAssetName = DockerFacetUtils.v1imagesIndexName(name);
    String tagAssetName = DockerFacetUtils.v1tagName(name, tag);
    Asset imageIndexAsset = findAsset(tx, bucket, imageIndexAssetName);
    if (imageIndexAsset == null) {
      throw new V1Exception.ImagesNotFound();
    }

    // The layer id comes from the request body, and findMetadataAsset rejects layers that are
    // missing or still in progress.
    String layerId = readLayerId(tagContent);
    Asset metadataAsset = findMetadataAsset(tx, layerId);

    Component tagComponent = findComponent(tx, getRepository(), name, tag);
    if (tagComponent == null) {
      // The component is keyed by image name and tag as version, so a repeated push reuses it and
      // overwrites its attributes.
      tagComponent = tx.createComponent(bucket, getRepository().getFormat()).name(name).version(tag);
    }
    NestedAttributesMap tagComponentFormatAttributes = tagComponent.formatAttributes();
    tagComponentFormatAttributes.set("imageName", name);
    tagComponentFormatAttributes.set("imageTag", tag);
    tagComponentFormatAttributes.set("layerId", layerId);
    // The layer's ancestry is copied onto the component when the tag is written; later changes to
    // the layer metadata do not update it here.
    tagComponentFormatAttributes.set("layerAncestry", metadataAsset.formatAttributes().get("ancestry"));
    NestedAttributesMap tagDaemonMetadata = tagComponentFormatAttributes.child("daemonMetadata");
    // The daemon metadata child is cleared before it is refilled, so keys absent from this push do
    // not survive from an earlier one.
    tagDaemonMetadata.clear();
    for (Map.Entry<String, String> entry : daemonMetadata.entrySet()) {
      tagDaemonMetadata.set(entry.getKey(), entry.getValue());
    }
    // The component is saved before the asset, because a new tag asset is created attached to it.
    tx.saveComponent(tagComponent);

    Asset tagAsset = findAsset(tx, bucket, tagAssetName);
    if (tagAsset == null) {
      tagAsset = tx.createAsset(bucket, tagComponent);
      tagAsset.name(tagAssetName);
      tagAsset.formatAttributes().set("asset_kind", AssetKind.TAG.name());
    }
    // layerId is set on every write, not only on creation, so the ancestry scan in
    // getLayerAncestry follows the tag's current layer.
    tagAsset.formatAttributes().set("layerId", layerId);
    saveAsset(tx, tagAsset, tagContent, payload);
  }

  private Iterable<Component> findComponents(final StorageTx tx, final String name) {
    // Matches every component in this repository with that exact name, across all versions.
    return tx.findComponents(Query.builder().where("name").eq(name).build(),
        Collections.singletonList(getRepository()));
  }

  @TransactionalTouchBlob
  @Override
  public Content getBlob(final DockerDigest digest) {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    // Blobs are stored under a name derived from the digest alone, so the same blob is shared by
    // every image name in the repository.
    String blobName = blobName(digest);
    Asset asset = findAsset(tx, bucket, blobName);
    if (asset == null) {
      throw new V2Exception.BlobNotFound(digest);
    }
    return toContent(asset, tx.requireBlob(asset.requireBlobRef()));
  }

  @TransactionalDeleteBlob
  @Override
  public void deleteBlob(final DockerDigest digest) {
    StorageTx tx = UnitOfWork.currentTx();

    String blobName = blobName(digest);
    Asset asset = findAsset(tx, tx.findBucket(getRepository()), blobName);
    // Deleting a digest that was never stored raises BlobNotFound instead of succeeding silently.
    if (asset == null) {
      throw new V2Exception.BlobNotFound(digest);
    }
    tx.deleteAsset(asset);
  }

  @Override
  protected UploadCompletion createUploadCompletion(
      final String name,
      final DockerDigest digest,
      final Content content,
      final Upload upload)
  {
    String location = null;
    // The location is left null when no base URL is set for the current request; otherwise it
    // takes the form <base>/v2/<name>/blobs/<digest>.
    if (BaseUrlHolder.isSet()) {
      location = new StringBuilder(String.valueOf(BaseUrlHolder.get())).append("/v2/").append(name)
          .append("/blobs/").append(digest).toString();
    }

    // The content digest comes from the stored content's attributes, and the range covers the
    // whole upload; a 1024-byte upload gives 0-1023.
    return new UploadCompletion(content, location,
        content.getAttributes().get("Docker-Content-Digest", String.class),
        new StringBuilder("0-").append(upload.length() - 1).toString());
  }

  @Override
  @TransactionalStoreBlob
  protected Content saveUploadToAsset(final Upload upload, final DockerDigest digest) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    String blobName = blobName(digest);
    // The asset is looked up before the upload stream is opened, so the branch below decides
    // between storing new content and keeping the existing blob.
    Asset asset = findAsset(tx, bucket, blobName);
    try (InputStream inputStream = upload.getInputStream()) {
      if (asset == null) {
        // For a new digest, the upload is streamed into a temp blob, and doPutBlob stores it as a
        // BLOB-kind asset.
        try (TempBlob tempBlob = facet(StorageFacet.class).createTempBlob(inputStream, HASH_ALGORITHMS)) {
          return doPutBlob(blobName, digest, tempBlob);
        }
      }

      // Read the input stream to be sure the digests are OK.
      validateContentDigest(inputStream, digest);

      log.debug("Digest {} already exists, discarding.", digest);
      log.debug("UUID ALREADY exists {}", upload.getUuid());

      // The stream is closed by the enclosing try on both branches.
      Blob blob = tx.requireBlob(asset.requireBlobRef());
      return toContent(asset, blob);
    }
  }

  @Override
  @TransactionalStoreBlob
  protected Content saveUploadToAssetViaHardLink(final File blobLocation,
                                                 final Upload upload,
                                                 final DockerDigest digest) throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    String blobName = blobName(digest);
    Asset asset = findAsset(tx, bucket, blobName);

    // For a new digest, checksums are computed from the file and its content type is determined
    // before the file is ingested through the hard-link helper.
    if (asset == null) {
      Map<HashAlgorithm, HashCode> checksums = hashAlgorithmHelper.calculateChecksums(blobLocation, HASH_ALGORITHMS);
      String contentType = getContentType(blobLocation, blobName);
      AssetBlob assetBlob = hardLinkHelper.ingestHardLink(tx, blobLocation, checksums, contentType);

      return doPutBlob(blobName, digest, assetBlob);
    }

    // Read the input stream to be sure the digests are OK.
    try (InputStream inputStream = upload.getInputStream()) {
      validateContentDigest(inputStream, digest);
    }

    log.debug("Digest {} already exists, discarding.", digest);
    log.debug("UUID ALREADY exists {}", upload.getUuid());

    Blob blob = tx.requireBlob(asset.requireBlobRef());
    return toContent(asset, blob);
  }

  /**
   * Overridden only to add the transaction annotation, so code reached from the superclass runs
   * inside a storage transaction; getUniqueComponentNames below reads UnitOfWork.currentTx().
   */
  @Transactional
  @Override
  public Content getCatalog() throws IOException {
    return super.getCatalog();
  }

  @Transactional
  @Override
  public Content getTagList(final String name) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Iterable<Component> components = findComponents(tx, name);
    // A name with no components gives NameUnknown instead of an empty list.
    if (!components.iterator().hasNext()) {
      throw new V2Exception.NameUnknown(name);
    }
    V2TagListResult tagList = new V2TagListResult();
    tagList.setName(name);

    for (Component component : components) {
      tagList.getTags().add(component.version());
    }
    // A null comparator sorts the tags in their natural string order.
    tagList.getTags().sort(null);

    return new Content(new StringPayload(mapper.writeValueAsString(tagList), "application/json"));
  }

  @Override
  public Content putManifestByTag(final String name,
                                  final String tag,
                                  final Payload payload,
                                  final boolean verifyManifest) throws IOException
  {
    // The temp blob stays open while the manifest is stored twice, once by digest and once by tag.
    try (TempBlob manifestContent = facet(StorageFacet.class).createTempBlob(payload, HASH_ALGORITHMS)) {
      return doPutManifestByTag(name, tag, manifestContent, payload.getContentType(), verifyManifest);
    }
  }

  @TransactionalStoreBlob
  protected Content doPutManifestByTag(final String name,
                                       final String tag,
                                       final TempBlob manifestContent,
                                       final @Nullable String manifestContentType,
                                       final boolean verifyManifest)
      throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    // The digest is computed from the body, so the digest check inside doPutManifestByDigest
    // always passes on this path.
    DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);

    // The manifest is stored under its digest name first, with the tag passed along for
    // verification, and then the tag asset is pointed at the same content.
    doPutManifestByDigest(name, tag, manifestDigest, manifestContent, manifestContentType, verifyManifest);

    // Update/create tag component and asset.
    Component tagComponent = DockerFacetDatabaseUtils.getOrCreateTagComponent(tx, bucket, getRepository(), name, tag);
    Asset tagAsset = DockerFacetDatabaseUtils.getOrCreateTagAsset(tx, bucket, tagComponent, name, tag, manifestDigest);
    // The returned content is the tag asset's, not the digest asset's.
    return saveAsset(tx, tagAsset, manifestContent, manifestDigest, manifestContentType, null);
  }

  @Override
  public Content putManifestByDigest(final String name,
                                     final DockerDigest digest,
                                     final Payload payload,
                                     final boolean verifyManifest) throws IOException
  {
    try (TempBlob manifestContent = facet(StorageFacet.class).createTempBlob(payload, HASH_ALGORITHMS)) {
      // No tag is passed, so verification sees only the name and digest.
      return doPutManifestByDigest(name, null, digest, manifestContent, payload.getContentType(), verifyManifest);
    }
  }

  @TransactionalStoreBlob
  protected Content doPutManifestByDigest(final String name,
                                          final @Nullable String tag,
                                          final DockerDigest digest,
                                          final TempBlob manifestContent,
                                          final @Nullable String manifestContentType,
                                          final boolean verifyManifest)
      throws IOException
  {
    // Validate manifest
    V2Manifest manifest = v2ManifestUtil.readManifest(manifestContent, name, manifestContentType);
    Repository repository = getRepository();
    if (verifyManifest) {
      // Deeper checks run only on request; importers skip them.
      v2ManifestUtil.validateManifest(repository, name, tag, manifest);
    }
    DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);
    // The digest the client sent must equal the digest of the bytes received, or the push fails
    // with DigestInvalid.
    if (!manifestDigest.equals(digest)) {
      throw new V2Exception.DigestInvalid("digest mismatch");
    }
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(repository);
    Asset manifestAsset = DockerFacetDatabaseUtils.getOrCreateManifestAsset(tx, bucket, repository.getFormat(), name,
        manifestDigest);
    return saveAsset(tx, manifestAsset, manifestContent, manifestDigest, manifestContentType, null);
  }

  @TransactionalStoreBlob
  @Override
  public Content importManifestByDigest(final String name,
                                        final DockerDigest digest,
                                        final Payload payload) throws IOException
  {
    // Import path: the manifest is read as application/json, no verification runs, and it is
    // stored with the media type found inside the manifest.
    try (TempBlob manifestContent = facet(StorageFacet.class).createTempBlob(payload, HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());

      // Validate manifest
      V2Manifest manifest = v2ManifestUtil.readManifest(manifestContent, name, "application/json");
      DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);
      // Only the digest check is kept from the normal push path.
      if (!manifestDigest.equals(digest)) {
        throw new V2Exception.DigestInvalid("digest mismatch");
      }

      Asset manifestAsset = DockerFacetDatabaseUtils.getOrCreateManifestAsset(
          tx, bucket, getRepository().getFormat(), name, manifestDigest);

      return saveAsset(tx, manifestAsset, manifestContent, manifestDigest, manifest.getMediaType(), null);
    }
  }

  @TransactionalStoreBlob
  @Override
  public Content importManifestByTag(final String name,
                                     final String tag,
                                     final Payload payload) throws IOException
  {
    // Only a tag asset is written here; unlike doPutManifestByTag, no manifest asset is stored
    // under the digest name and no digest is compared.
    try (TempBlob manifestContent = facet(StorageFacet.class).createTempBlob(payload, HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());

      // Validate manifest
      V2Manifest manifest = v2ManifestUtil.readManifest(manifestContent, name, "application/json");
      DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);

      // Update/create tag component and asset.
      Component tagComponent = DockerFacetDatabaseUtils.getOrCreateTagComponent(tx, bucket, getRepository(), name, tag);
      Asset tagAsset = DockerFacetDatabaseUtils
          .getOrCreateTagAsset(tx, bucket, tagComponent, name, tag, manifestDigest);

      return saveAsset(tx, tagAsset, manifestContent, manifestDigest, manifest.getMediaType(), null);
    }
  }

  @Override
  @TransactionalStoreBlob
  public Content importV1LayerMetadata(final String layerId, final Payload content) throws IOException {
    // Import path: the metadata is stored without the id check, ancestry, inProgress flag or
    // format attributes that doPutLayerMetadata sets.
    try (TempBlob tempBlob = facet(StorageFacet.class).createTempBlob(content, HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());

      String metadataAssetName = DockerFacetUtils.v1layerMetadataName(layerId);
      Asset metadataAsset = findAsset(tx, bucket, metadataAssetName);
      if (metadataAsset == null) {
        metadataAsset = tx.createAsset(bucket, getRepository().getFormat());
        metadataAsset.name(metadataAssetName);
      }

      return saveAsset(tx, metadataAsset, tempBlob, content);
    }
  }

  @Override
  @TransactionalStoreBlob
  public Content importV1LayerContent(final String layerId, final Payload payload) throws IOException {
    // Import path: the content is stored without requiring metadata and sets no format attributes
    // on a new asset.
    try (TempBlob tempBlob = facet(StorageFacet.class).createTempBlob(payload, HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());

      String layerAssetName = DockerFacetUtils.v1layerContentName(layerId);
      Asset layerAsset = findAsset(tx, bucket, layerAssetName);
      if (layerAsset == null) {
        layerAsset = tx.createAsset(bucket, getRepository().getFormat());
        layerAsset.name(layerAssetName);
      }

      return saveAsset(tx, layerAsset, tempBlob, payload);
    }
  }

  @Override
  @TransactionalStoreBlob
  public Content importV1LayerContent(final String layerId,
                                      final Payload payload,
                                      final File content) throws IOException
  {
    // Checksums are computed from the file before the transaction is used, then the file is
    // ingested through the hard-link helper.
    Map<HashAlgorithm, HashCode> checksums = hashAlgorithmHelper.calculateChecksums(content, HASH_ALGORITHMS);
    StorageTx tx = UnitOfWork.currentTx();
    AssetBlob assetBlob = hardLinkHelper.ingestHardLink(tx, content, checksums);
    Bucket bucket = tx.findBucket(getRepository());

    String layerAssetName = DockerFacetUtils.v1layerContentName(layerId);
    Asset layerAsset = findAsset(tx, bucket, layerAssetName);
    if (layerAsset == null) {
      layerAsset = tx.createAsset(bucket, getRepository().getFormat());
      layerAsset.name(layerAssetName);
    }

    return saveAsset(tx, layerAsset, assetBlob, payload);
  }

  @TransactionalStoreBlob
  @Override
  public Content importV1ImagesIndex(final String name, final Payload content) throws IOException {
    // Import path: the index replaces any stored one instead of being merged, and a new asset gets
    // no asset_kind.
    try (TempBlob tempBlob = facet(StorageFacet.class).createTempBlob(content, HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());

      String imagesIndexAssetName = DockerFacetUtils.v1imagesIndexName(name);
      Asset imagesIndexAsset = findAsset(tx, bucket, imagesIndexAssetName);
      if (imagesIndexAsset == null) {
        imagesIndexAsset = tx.createAsset(bucket, getRepository().getFormat());
        imagesIndexAsset.name(imagesIndexAssetName);
      }

      return saveAsset(tx, imagesIndexAsset, tempBlob, content);
    }
  }

  @TransactionalStoreBlob
  @Override
  public Content importV1Tag(final String name, final String tag, final Payload content) throws IOException {
    // Import path: neither an images index nor a complete layer is required before the tag is
    // written.
    try (TempBlob tempBlob = facet(StorageFacet.class).createTempBlob(content, HASH_ALGORITHMS)) {
      StorageTx tx = UnitOfWork.currentTx();
      Bucket bucket = tx.findBucket(getRepository());

      String tagAssetName = DockerFacetUtils.v1tagName(name, tag);

      Component tagComponent = findComponent(tx, getRepository(), name, tag);
      if (tagComponent == null) {
        tagComponent = tx.createComponent(bucket, getRepository().getFormat()).name(name).version(tag);
      }
      // The layer id read from the body is set only on the component here, not on the tag asset as
      // doPutTag does.
      tagComponent.formatAttributes().set("layerId", readLayerId(tempBlob));
      tx.saveComponent(tagComponent);

      Asset tagAsset = findAsset(tx, bucket, tagAssetName);
      if (tagAsset == null) {
        tagAsset = tx.createAsset(bucket, tagComponent);
        tagAsset.name(tagAssetName);
        tagAsset.formatAttributes().set("asset_kind", AssetKind.TAG.name());
      }

      return saveAsset(tx, tagAsset, tempBlob, content);
    }
  }

  @Override
  protected Iterable<String> getUniqueComponentNames() {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    //language=sql
    final String sql =
        String.format("SELECT DISTINCT(%s) AS %s FROM component WHERE %s=:bucket ORDER BY %s", "name",
            "name",
            "bucket", "name");

    final Map<String, Object> sqlParams = ImmutableMap.of("bucket", AttachedEntityHelper.id(bucket));

    // Iterables.transform applies lazily, so each name is read from its row only as the result is
    // iterated.
    return Iterables.transform(
        tx.browse(sql, sqlParams),
        doc -> doc.field("name", String.class));
  }

  @Override
  @TransactionalTouchBlob
  public Content getManifestByTag(final String name, final String tag, final V2Manifest.SchemaVersion schemaVersion)
      throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    // The tag lookup uses the V2 tag asset name, not the V1 one used by getTag.
    Asset tagAsset = findAsset(tx, bucket, DockerFacetUtils.tagName(name, tag));
    if (tagAsset == null) {
      throw new V2Exception.ManifestUnknownByTag(name, tag);
    }

    Blob blob = tx.requireBlob(tagAsset.requireBlobRef());
    Content manifestContent = toContent(tagAsset, blob);

    // The stored manifest may be converted to the requested schema version before it is returned.
    Content content = v2ManifestUtil.mayDowngrade(manifestContent, name, tag, schemaVersion, getRepository());
    // Attributes are taken from the stored tag asset, not from the possibly downgraded content.
    Content.extractFromAsset(tagAsset, HASH_ALGORITHMS, content.getAttributes());
    String contentType = resolveMediaType(name, tagAsset, blob, content);
    return DockerFacetUtils.createDockerManifestContent(content, contentType);
  }

  @TransactionalTouchBlob
  @Override
  public Content getManifestByDigest(final String name, final DockerDigest digest) {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());

    // The manifest is first looked up under this image name and digest.
    Asset manifestAsset = findAsset(tx, bucket, DockerFacetUtils.manifestName(name, digest));

    if (manifestAsset == null) {
      // Fall back to looking the digest up across the whole repository.
      Set<String> assets = dockerAssetSearch.findByContentDigest(digest, bucket.getRepositoryName());
      // If the digest search finds several asset names, the first one the set yields is used, and
      // it may belong to a different image name in the same repository.
      manifestAsset = assets.isEmpty() ? null : tx.findAssetWithProperty("name", assets.iterator().next(), bucket);
      if (manifestAsset == null) {
        throw new V2Exception.ManifestUnknownByDigest(name, digest);
      }
    }

    Blob blob = tx.requireBlob(manifestAsset.requireBlobRef());
    Content content = toContent(manifestAsset, blob);
    // The media type is resolved from the stored blob, so a manifest saved as generic JSON is
    // still served with its own type.
    String contentType = resolveMediaType(name, manifestAsset, blob, content);
    return DockerFacetUtils.createDockerManifestContent(content, contentType);
  }

  private String resolveMediaType(final String name, final Asset asset, final Blob blob, final Content content) {
    String contentType = content.getContentType();
    // Only a generic application/json type is refined. A manifest stored as application/json with
    // a mediaType field is returned with that value; other types pass through unchanged.
    if ("application/json".equalsIgnoreCase(contentType)) {
      try {
        V2Manifest v2Manifest = v2ManifestUtil.readManifest(blob::getInputStream, name, asset.contentType());
        if (v2Manifest.getMediaType() != null) {
          contentType = v2Manifest.getMediaType();
        }
      }
      catch (IOException e) {
        // A manifest that cannot be parsed is still served, with the type application/json.
        log.warn("Error occurred negotiating content type", e);
      }
    }
    return contentType;
  }

  @TransactionalDeleteBlob
  @Override
  public void deleteManifest(final String name, final DockerDigest digest) throws IOException {
    StorageTx tx = UnitOfWork.currentTx();
    Bucket bucket = tx.findBucket(getRepository());
    // Both deletion strategies always run, and the call fails only if neither found anything.
    boolean changed = false;

    // Delete manifest by content digest.
    if (maybeDeleteByContentDigest(tx, bucket, digest, name)) {
      changed = true;
    }

    // Delete manifest by tag.
    if (maybeDeleteByTag(tx, bucket, digest, name)) {
      changed = true;
    }
    if (!changed) {
      throw new V2Exception.ManifestUnknownByDigest(name, digest);
    }
  }

  @TransactionalDeleteBlob
  private boolean maybeDeleteByTag(
      final StorageTx tx,
      final Bucket bucket,
      final DockerDigest digest,
      final String name)
  {
    // All assets in the repository with this content digest are considered, which includes tag
    // assets that point at the manifest.
    Set<String> manifestAssets = dockerAssetSearch.findByContentDigest(digest, bucket.getRepositoryName());
    boolean deleted = false;
    if (!manifestAssets.isEmpty()) {
      for (String manifestAsset : manifestAssets) {
        if (manifestAsset == null) {
          continue;
        }
        Asset asset = tx.findAssetWithProperty("name", manifestAsset, bucket);
        if (asset != null) {
          Component component = tx.findComponent(asset.componentId());
          // Assets whose component belongs to another image name are skipped, so deleting under
          // one name leaves other names untouched.
          if (!name.equals(component.name())) {
            continue;
          }
          // The whole component is deleted, not just the asset.
          tx.deleteComponent(component);
        }
        // A name returned by the search counts toward the result whether or not an asset with that
        // name is found.
        deleted = true;
      }
    }
    return deleted;
  }

  @TransactionalDeleteBlob
  private boolean maybeDeleteByContentDigest(
      final StorageTx tx,
      final Bucket bucket,
      final DockerDigest digest,
      final String name) throws IOException
  {
    Asset manifestAsset = findAsset(tx, bucket, DockerFacetUtils.manifestName(name, digest));
    if (manifestAsset != null) {
      BlobRef blobRef = manifestAsset.requireBlobRef();

      // The manifest is parsed before it is deleted, so an unreadable manifest makes the call fail
      // before anything is removed.
      v2ManifestUtil.readManifest(tx.requireBlob(blobRef)::getInputStream, name, manifestAsset.contentType());
      tx.deleteAsset(manifestAsset);
      return true;
    }
    return false;
  }

  @TransactionalStoreBlob
  protected Content doPutBlob(final String name, final DockerDigest digest, final TempBlob blobContent)
      throws IOException
  {
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = getAsset(tx, name);
    // Blobs stored from a temp blob always get the content type application/gzip.
    return saveAsset(tx, asset, blobContent, digest, "application/gzip", null);
  }

  @TransactionalStoreBlob
  protected Content doPutBlob(final String name, final DockerDigest digest, final AssetBlob blobContent) {
    StorageTx tx = UnitOfWork.currentTx();
    Asset asset = getAsset(tx, name);
    // Unlike the TempBlob variant, no fixed content type is passed here; the hard-link path
    // determined one when it ingested the file.
    return saveAsset(tx, asset, blobContent, digest, null);
  }

  private Asset getAsset(final StorageTx tx, final String name) {
    Bucket bucket = tx.findBucket(getRepository());
    // Reuses the asset when the digest name already exists, and creates a BLOB-kind asset
    // otherwise.
    Asset asset = findAsset(tx, bucket, name);
    if (asset == null) {
      asset = tx.createAsset(bucket, getRepository().getFormat());
      asset.name(name);
      asset.formatAttributes().set("asset_kind", AssetKind.BLOB.name());
    }
    return asset;
  }

  //--- Private methods

  private Asset findMetadataAsset(final StorageTx tx, final String layerId) {
    // A layer counts as existing only when its metadata asset is present and no longer flagged
    // inProgress; both other cases raise ImageNotFound.
    Asset metadataAsset = findAsset(tx, tx.findBucket(getRepository()), DockerFacetUtils.v1layerMetadataName(
        layerId));

    if (metadataAsset == null || Boolean.TRUE.equals(metadataAsset.formatAttributes().get("inProgress"))) {
      throw new V1Exception.ImageNotFound();
    }
    return metadataAsset;
  }

  private InputStreamSupplier blobStreamSupplier(final StorageTx tx, final Asset asset) {
    // The blob is resolved when the supplier is created, because the receiver of a method
    // reference is evaluated at that point; each later call opens a new stream on it.
    return tx.requireBlob(asset.requireBlobRef())::getInputStream;
  }

  private void maybeMarkDownloaded(final StorageTx tx, final Asset asset) {
    // The asset is saved only when its last-downloaded time actually changed, so repeated reads do
    // not write to storage every time.
    if (assetManager.maybeUpdateLastDownloaded(asset)) {
      tx.saveAsset(asset);
    }
  }

  private Asset getLayerAsset(final String layerId, final StorageTx tx, final Bucket bucket) {
    String layerAssetName = DockerFacetUtils.v1layerContentName(layerId);
    // Reuses the layer content asset if one exists; a new one records its layerId and the
    // LAYER_CONTENT kind.
    Asset layerAsset = findAsset(tx, bucket, layerAssetName);
    if (layerAsset == null) {
      layerAsset = tx.createAsset(bucket, getRepository().getFormat());
      layerAsset.name(layerAssetName);
      AttributesMap layerFormatAttributes = layerAsset.formatAttributes();
      layerFormatAttributes.set("layerId", layerId);
      layerFormatAttributes.set("asset_kind", AssetKind.LAYER_CONTENT.name());
    }
    return layerAsset;
  }

  private AttributesMap getMetadataAttributes(final Asset metadataAsset) {
    // Enforces the push order for content: metadata missing gives ImageNotFound, and metadata
    // already completed gives ImageAlreadyExists.
    if (metadataAsset == null) {
      throw new V1Exception.ImageNotFound();
    }

    AttributesMap metadataFormatAttributes = metadataAsset.formatAttributes();
    if (!Boolean.TRUE.equals(metadataFormatAttributes.get("inProgress"))) {
      throw new V1Exception.ImageAlreadyExists();
    }
    return metadataFormatAttributes;
  }

  private String getContentType(
      final File file,
      final String contentName)
      throws IOException
  {
    final ContentValidator contentValidator = contentValidatorSelector.validator(getRepository());
    // The strict flag is read from the storage section of the repository configuration and
    // defaults to false.
    final Boolean strictContentTypeValidation = getRepository().getConfiguration().attributes("storage")
        .get("strictContentTypeValidation", Boolean.class, Boolean.FALSE);

    // The supplier opens a new buffered stream on the file each time the validator calls it.
    return contentValidator.determineContentType(Objects.requireNonNull(strictContentTypeValidation),
        () -> new BufferedInputStream(Files.newInputStream(file.toPath())), null, contentName, null);
  }

  protected void doConfigure(final Configuration configuration) throws Exception {
    // The selector is null until doInit has run; before that, a configuration change has nothing
    // to update.
    if (dockerWritePolicySelector != null) {
      dockerWritePolicySelector.setConfiguration(configuration);
    }
  }

}
