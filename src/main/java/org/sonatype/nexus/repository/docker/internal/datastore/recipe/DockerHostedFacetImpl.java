/*
 * Stores and serves images for a hosted Docker repository through a content facet, covering the V1
 * registry calls (images index, layer metadata and content, checksums, ancestry, tags), the V2
 * calls (blobs, manifests by tag or digest, tag lists, deletion) and import entry points. Most
 * writes first ingest the payload into a temporary blob with the Docker hash algorithms, parse or
 * validate it, then hand it to dockerContentFacet, which is only set in doInit. A V1 layer must go
 * through three steps in order: metadata is stored flagged inProgress, content upload records size
 * and checksum on that metadata, and the checksum call compares and clears the flag. Readers that
 * go through findMetadataAsset treat a flagged layer as missing. Imports skip manifest
 * verification and clear the flag without a checksum comparison.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.HashAlgorithmHelper;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.utils.HardLinkHelper;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.UploadManagerImpl;
import org.sonatype.nexus.repository.docker.internal.V1Exception.ImageAlreadyExists;
import org.sonatype.nexus.repository.docker.internal.V1Exception.ImageNotFound;
import org.sonatype.nexus.repository.docker.internal.V1Exception.ImagesNotFound;
import org.sonatype.nexus.repository.docker.internal.V1Exception.InvalidChecksum;
import org.sonatype.nexus.repository.docker.internal.V1Exception.InvalidLayerMetadata;
import org.sonatype.nexus.repository.docker.internal.V1Exception.RepositoryNotFound;
import org.sonatype.nexus.repository.docker.internal.V1Exception.TagNotFound;
import org.sonatype.nexus.repository.docker.internal.V2Exception.BlobNotFound;
import org.sonatype.nexus.repository.docker.internal.V2Exception.DigestInvalid;
import org.sonatype.nexus.repository.docker.internal.V2Exception.ManifestUnknownByDigest;
import org.sonatype.nexus.repository.docker.internal.V2Exception.ManifestUnknownByTag;
import org.sonatype.nexus.repository.docker.internal.V2Exception.NameUnknown;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.V2TagListResult;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;
import org.sonatype.nexus.repository.view.payloads.TempBlobPayload;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.lang.String.format;
import static org.sonatype.nexus.common.hash.HashAlgorithm.SHA1;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.BLOB;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.IMAGES;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.LAYER_CONTENT;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.LAYER_METADATA;
import static org.sonatype.nexus.repository.docker.internal.DockerAttributes.T_ANCESTRY;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.blobName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.createDockerManifestContent;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.manifestName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readImagesIndex;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readLayerId;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.readLayerMetadata;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.tagName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1imagesIndexName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1layerContentName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1layerMetadataName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1tagName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.validateLayerId;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.validateTagName;
import static org.sonatype.nexus.repository.docker.internal.DockerV1Utility.mergeIndexes;
import static org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerFacetDatabaseUtils.assetPath;
import static org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerFacetDatabaseUtils.calculateChecksum;

/*
 * Default Docker hosted facet implementation.
 */
@Named
public class DockerHostedFacetImpl
    extends DockerHostedFacetSupport
{
  /**
   * Not final because it is resolved from the repository in doInit; every operation below
   * dereferences it, so none may run before initialization.
   */
  private DockerContentFacet dockerContentFacet;

  private final V2ManifestUtil v2ManifestUtil;

  /**
   * Maps a content digest to the asset paths in this repository that carry it; used for manifest
   * lookup and deletion by digest.
   */
  private final DockerAssetSearch dockerAssetSearch;

  private final HashAlgorithmHelper hashAlgorithmHelper;

  /**
   * Only used by the File variant of putLayerContent, which links an existing file into the blob
   * store instead of streaming it.
   */
  private final HardLinkHelper hardLinkHelper;

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    // The superclass is initialized first, and only then is the Docker content facet looked up
    // from the repository.
    super.doInit(configuration);
    this.dockerContentFacet = facet(DockerContentFacet.class);
  }

  /**
   * The upload lock size comes from a system property with a default of 64 and is passed straight
   * to the superclass.
   */
  @Inject
  public DockerHostedFacetImpl(
      final V2ManifestUtil v2ManifestUtil,
      final DockerAssetSearch dockerAssetSearch,
      final HashAlgorithmHelper hashAlgorithmHelper,
      final HardLinkHelper hardLinkHelper,
      @Named("${nexus.docker.upload.lock.size:-64}") final int uploadLockSize)
  {
    super(uploadLockSize);
    this.v2ManifestUtil = checkNotNull(v2ManifestUtil);
    this.dockerAssetSearch = checkNotNull(dockerAssetSearch);
    this.hashAlgorithmHelper = checkNotNull(hashAlgorithmHelper);
    this.hardLinkHelper = checkNotNull(hardLinkHelper);
  }

  @Override
  protected UploadManager createUploadManager(int uploadLockSize) {
    // The blob store is reached through a supplier, so it is looked up whenever the upload manager
    // asks for it rather than when the manager is built.
    return new UploadManagerImpl(
        () -> ((ContentFacetSupport) facet(DockerContentFacet.class)).stores().blobStore,
        uploadLockSize);
  }

  /**
   * Retrieve images index.
   */
  @Override
  public Content getImagesIndex(final String name) {
    // A missing index is reported as ImagesNotFound; doPutTag relies on this exception as its
    // existence check.
    Content imagesIndexContent = dockerContentFacet.get(assetPath(v1imagesIndexName(name))).orElse(null);
    if (imagesIndexContent == null) {
      throw new ImagesNotFound();
    }
    return imagesIndexContent;
  }

  /**
   * Upload image index.
   */
  @Override
  public void putImagesIndex(String name, Payload content) throws IOException { // NOSONAR
    // The temp blob is closed when the try block ends, after doPutImagesIndex has stored it.
    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), HASH_ALGORITHMS)) {
      // The parsed result is discarded; any exception raised while reading the index stops the
      // upload before anything is stored.
      readImagesIndex(tempBlob);
      doPutImagesIndex(name, tempBlob, content);
    }
  }

  /**
   * With no stored index the uploaded blob is stored as is; otherwise the stored and uploaded
   * entries are merged and the merged JSON replaces the stored asset.
   */
  protected void doPutImagesIndex(String name, TempBlob imagesIndexContent, Payload payload) throws IOException {
    final String imagesIndexPath = assetPath(v1imagesIndexName(name));
    Content existingImagesIndexContent = dockerContentFacet.get(imagesIndexPath).orElse(null);
    // First upload for this name: the temp blob is hard-linked into place with empty format
    // attributes.
    if (existingImagesIndexContent == null) {
      dockerContentFacet
          .putHardLinkedBlob(imagesIndexPath, imagesIndexContent, new Content(payload), IMAGES, new HashMap<>());
    }
    else {
      // Index already exists, so merge them
      List<Map<String, Object>> mergedIndex = mergeIndexes(
          readImagesIndex(existingImagesIndexContent::openInputStream), readImagesIndex(imagesIndexContent));
      // The merged list is serialized to new bytes and stored through the overload that takes only
      // content, so in this branch the uploaded temp blob itself is not kept.
      byte[] buf = mapper.writeValueAsBytes(mergedIndex);
      dockerContentFacet
          .putHardLinkedBlob(imagesIndexPath, new Content(new BytesPayload(buf, "application/json")), IMAGES,
              new HashMap<>());
    }
  }

  /**
   * Retrieve layer metadata.
   */
  @Override
  public Content getLayerMetadata(final String layerId) throws IOException {
    // Throws ImageNotFound both when the metadata is absent and when it is still flagged
    // inProgress, so half-uploaded layers are never served.
    FluentAsset layerMetadataAsset = findMetadataAsset(layerId);

    // set image headers from asset attributes
    Content content = layerMetadataAsset.download();
    // These values were written by fillLayerMetadataAttributes when the layer content was
    // uploaded.
    AttributesMap formatAttributes = layerMetadataAsset.attributes("docker");
    content.getAttributes().set("X-Docker-Size", formatAttributes.get("X-Docker-Size"));
    content.getAttributes().set("X-Docker-Checksum-Payload",
        formatAttributes.get("X-Docker-Checksum-Payload"));
    // The digest is read from a different place than the two values above: the content_digest key
    // of the asset's docker attribute child.
    content.getAttributes().set("Docker-Content-Digest",
        layerMetadataAsset.attributes().child("docker").get("content_digest"));
    // The asset is marked as downloaded only after its content and headers have been prepared.
    layerMetadataAsset.markAsDownloaded();

    return content;
  }

  /**
   * Upload layer metadata.
   */
  @Override
  public void putLayerMetadata(final String layerId, Payload content) throws IOException { // NOSONAR
    // The id is validated before any bytes are ingested.
    validateLayerId(layerId);
    try (final TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(content), HASH_ALGORITHMS)) {
      // true makes doPutLayerMetadata reject a layer whose parent metadata is not stored; the
      // import path passes false.
      doPutLayerMetadata(layerId, tempBlob, content, true);
    }
  }

  /**
   * Validates the metadata JSON against the layer id, derives the ancestry from the parent, then
   * either creates the metadata asset flagged inProgress or, if one already exists and is still
   * inProgress, rewrites only its attributes.
   */
  private void doPutLayerMetadata(
      final String layerId,
      final TempBlob layerMetadataContent,
      final Payload payload,
      final boolean verifyParentLevel) throws IOException
  {
    Map<String, Object> layerMetadata = readLayerMetadata(layerMetadataContent);
    // The JSON must contain an id key equal to layerId, otherwise InvalidLayerMetadata is thrown.
    verifyLayerMetadata(layerId, layerMetadata);

    String parentId = (String) layerMetadata.get("parent");

    List<String> ancestry = null;
    AttributesMap parentFormatAttributes = new AttributesMap();
    if (parentId != null) {
      // The parent's stored metadata supplies the ancestry chain that this layer extends.
      Optional<FluentAsset> asset = dockerContentFacet.findAsset(assetPath(v1layerMetadataName(parentId)));

      if (asset.isPresent()) {
        parentFormatAttributes = asset.get().attributes().child("docker");
        ancestry = parentFormatAttributes.get("ancestry", T_ANCESTRY);
      }

      // A missing parent fails only when verifyParentLevel is true; a parent still flagged
      // inProgress fails in both modes. On import with a missing parent the attributes stay empty,
      // ancestry stays null, and the layer becomes a root.
      if ((verifyParentLevel && !asset.isPresent())
          || Boolean.TRUE.equals(parentFormatAttributes.get("inProgress"))) {
        // parent docker image does not exist
        throw new InvalidLayerMetadata("Image depends on a non existing parent");
      }
    }

    // Reached for a root layer or for an imported layer whose parent is absent.
    if (ancestry == null) {
      ancestry = Lists.newArrayList();
    }

    // The layer id is put in front of the parent chain. Example: parent ancestry [p, g] gives [L,
    // p, g] for layer L; a layer without parent gets [L].
    ancestry.add(0, layerId);

    final String metadataAssetPath = assetPath(v1layerMetadataName(layerId));
    Optional<FluentAsset> metadataAsset = dockerContentFacet.findAsset(metadataAssetPath);

    // Reusing the stored attribute map keeps keys such as inProgress and layerId that earlier
    // calls set.
    AttributesMap formatAttributes = metadataAsset.isPresent() ? metadataAsset.get().attributes().child("docker")
        : new AttributesMap();
    formatAttributes.set("parent", parentId);
    formatAttributes.set("ancestry", ancestry);
    formatAttributes.set("arch", layerMetadata.get("architecture"));
    formatAttributes.set("os", layerMetadata.get("os"));

    // The inProgress check runs after the new values have been put into the map, but the exception
    // is thrown before anything is written back.
    if (metadataAsset.isPresent()) {
      // we can only overwrite if this image is flagged inProgress
      if (!Boolean.TRUE.equals(formatAttributes.get("inProgress"))) {
        throw new ImageAlreadyExists();
      }
      // Clearing the stored checksum means doPutLayerChecksum will report a mismatch until the
      // layer content is uploaded again and a new checksum is recorded.
      formatAttributes.remove("X-Docker-Checksum-Payload");
      // Only the attribute map is written here; the stored metadata blob keeps its earlier
      // content.
      metadataAsset.get().withAttribute("docker", formatAttributes);
    }
    else {
      // A new asset starts flagged inProgress, so findMetadataAsset reports it as missing until
      // doPutLayerChecksum or an import clears the flag.
      formatAttributes.set("layerId", layerId);
      formatAttributes.set("inProgress", true);
      dockerContentFacet
          .putHardLinkedBlob(metadataAssetPath, layerMetadataContent, new Content(payload), LAYER_METADATA,
              formatAttributes.backing());
    }
  }

  /**
   * Throws InvalidLayerMetadata when the id key is missing or its value differs from the requested
   * layer id.
   */
  private void verifyLayerMetadata(String layerId, Map<String, Object> layerMetadata) {
    if (!layerMetadata.containsKey("id")) {
      throw new InvalidLayerMetadata("Missing key 'id' in JSON");
    }
    else if (!layerMetadata.get("id").equals(layerId)) {
      throw new InvalidLayerMetadata("JSON data contains invalid id");
    }
  }

  /**
   * Retrieve layer.
   */
  @Override
  public Content getLayerContent(final String layerId) {
    // The content is served only when the layer id is valid and its metadata exists and is no
    // longer inProgress.
    validateLayerId(layerId);

    // ensure metadata exists
    findMetadataAsset(layerId);

    // Metadata being present does not imply content is; a missing content asset is reported as
    // ImageNotFound.
    Content layerContentAsset = dockerContentFacet.get(assetPath(v1layerContentName(layerId))).orElse(null);
    if (layerContentAsset == null) {
      throw new ImageNotFound();
    }

    return layerContentAsset;
  }

  /**
   * Upload layer.
   */
  @Override
  public void putLayerContent(final String layerId, Payload payload) throws IOException { // NOSONAR
    // Stream variant: the payload is ingested into a temp blob, which is closed after
    // doPutLayerContent returns.
    validateLayerId(layerId);

    try (TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(payload), HASH_ALGORITHMS)) {
      doPutLayerContent(layerId, tempBlob, payload);
    }
  }

  /**
   * File variant: instead of copying bytes, the file is hard-linked into the repository's blob
   * store.
   */
  @Override
  public void putLayerContent(final String layerId, Payload payload, File content) throws IOException {
    validateLayerId(layerId);

    // Checksums are computed over the file for every Docker hash algorithm; only SHA1 is used to
    // ingest the link, and the full map goes along to storage.
    Map<HashAlgorithm, HashCode> checksums = hashAlgorithmHelper.calculateChecksums(content, HASH_ALGORITHMS);
    Blob blob = hardLinkHelper.ingestHardLink(getRepository(), content, checksums.get(SHA1));

    doPutLayerContent(layerId, blob, checksums, payload);
  }

  /**
   * Stores the layer content, then records its size and computed checksum on the metadata asset,
   * which must already exist.
   */
  protected void doPutLayerContent(final String layerId, final TempBlob layerContent, final Payload payload)
      throws IOException
  {
    // Unlike findMetadataAsset, this accepts metadata that is still inProgress, which is exactly
    // the state a layer is in while its content is being uploaded.
    final FluentAsset asset = findAsset(layerId);
    Content content = new Content(payload);
    final String layerContentPath = assetPath(v1layerContentName(layerId));
    Map<String, Object> layerAttrs = new HashMap<>();
    layerAttrs.put("layerId", layerId);
    Content layerAsset = dockerContentFacet
        .putHardLinkedBlob(layerContentPath, layerContent, content, LAYER_CONTENT, layerAttrs);
    // The checksum is derived from the stored metadata content and the new layer content together;
    // doPutLayerChecksum later compares the client's value with it.
    String checksum = calculateChecksum(asset.download(), layerAsset).toString();

    // Throws ImageAlreadyExists when the metadata is not inProgress; by then the layer content has
    // already been written.
    fillLayerMetadataAttributes(layerId, asset, content, checksum);
  }

  /**
   * Same flow as the TempBlob variant, but the blob was already linked and its checksums already
   * computed by the caller.
   */
  protected void doPutLayerContent(final String layerId, final Blob layerContent,
                                   final Map<HashAlgorithm, HashCode> checksums, final Payload payload)
      throws IOException
  {
    final FluentAsset asset = findAsset(layerId);

    String layerContentPath = assetPath(v1layerContentName(layerId));
    Content content = new Content(payload);
    Content layerAsset =
        dockerContentFacet.putHardLinkedBlob(layerContentPath, layerContent, checksums, content, LAYER_CONTENT);
    String checksum = calculateChecksum(asset.download(), layerAsset).toString();

    fillLayerMetadataAttributes(layerId, asset, content, checksum);
  }

  /**
   * Final V1 upload step: the client's checksum must equal the one recorded at content upload, and
   * on success the inProgress flag is removed so the layer becomes readable.
   */
  @Override
  public void doPutLayerChecksum(final String layerId, final String checksum) {
    final Optional<FluentAsset> metadataAsset = dockerContentFacet
        .findAsset(assetPath(v1layerMetadataName(layerId)));

    // Without metadata there is nothing to confirm.
    if (!metadataAsset.isPresent()) {
      throw new ImageNotFound();
    }

    AttributesMap formatAttributes = metadataAsset.get().attributes().child("docker");

    // A layer that is not inProgress has already been confirmed, so a second confirmation is
    // refused.
    if (!Boolean.TRUE.equals(formatAttributes.get("inProgress"))) {
      throw new ImageAlreadyExists("Cannot set this image checksum");
    }

    Object actualChecksum = formatAttributes.get("X-Docker-Checksum-Payload");

    // If content was never uploaded, or its checksum was cleared by a metadata rewrite, the stored
    // value is null and this comparison always fails.
    if (!checksum.equals(actualChecksum)) {
      log.error("Wrong checksum. Actual: {}; Expected: {}", actualChecksum, checksum);
      throw new InvalidChecksum("Checksum mismatch");
    }
    // With the flag gone, findMetadataAsset, getLayerContent and doPutTag accept the layer.
    formatAttributes.remove("inProgress");
    metadataAsset.get().withAttribute("docker", formatAttributes.backing());
  }

  /**
   * Retrieve layer ancestry (requires layer metadata).
   */
  @Override
  public Content getLayerAncestry(final String layerId) throws IOException {
    // Returns the stored ancestry list as JSON and, as a side effect, marks related assets as
    // downloaded; this path does not check the inProgress flag.
    validateLayerId(layerId);

    Optional<FluentAsset> metaDataAsset = dockerContentFacet.findAsset(assetPath(v1layerMetadataName(layerId)));

    if (metaDataAsset.isPresent()) {
      AttributesMap formatAttributes = metaDataAsset.get().attributes().child("docker");
      // Selects component-bound assets whose attribute text matches a LIKE pattern bound through
      // filterParams.layerId.
      String where = format("%s IS NOT NULL AND %s LIKE #{filterParams.layerId}",
          "component_id", "attributes::text");
      Map<String, Object> parameters = new HashMap<>();
      // The pattern requires "docker", "layerId" and the id to appear in that order. Example:
      // layerId abc gives "%docker%layerId%abc%", which also matches any longer text that contains
      // abc after those words.
      parameters.put("layerId", new StringBuilder("%docker%layerId%").append(layerId).append("%").toString());
      Iterable<FluentAsset> assets = dockerContentFacet.findAssets(where, parameters);

      // Each match is only marked as downloaded; nothing else about the result is used.
      for (FluentAsset asset : assets) {
        asset.markAsDownloaded();
      }

      // The ancestry list, most recent layer first, is serialized as a JSON array.
      String ancestry = mapper.writeValueAsString(formatAttributes.get("ancestry"));
      return new Content(new StringPayload(ancestry, "application/json"));
    }

    throw new ImageNotFound();
  }

  /**
   * Create list of tags.
   */
  @Override
  public Content getTags(final String name) throws IOException {
    // Each component with this name is one tag: its version is the tag name and its docker layerId
    // attribute is the image it points to.
    Iterable<FluentComponent> tagComponents = dockerContentFacet.findComponentsByName(name);
    Map<String, String> tags = new HashMap<>();
    for (FluentComponent tagComponent : tagComponents) {
      tags.put(tagComponent.version(), tagComponent.attributes("docker").get("layerId").toString());
    }
    // No components under the name means the repository itself is reported as not found.
    if (tags.isEmpty()) {
      throw new RepositoryNotFound();
    }

    // The result is a JSON object mapping each tag name to its layer id.
    return new Content(new StringPayload(mapper.writeValueAsString(tags), "application/json"));
  }

  /**
   * Return a string containing the image id that a tag points to.
   */
  @Override
  public Content getTag(final String name, final String tag) throws IOException {
    // Both the tag component and the tag asset must exist; if either is missing, TagNotFound is
    // thrown.
    Optional<FluentComponent> tagComponent = dockerContentFacet.findComponentByNameAndTag(name, tag);
    if (!tagComponent.isPresent()) {
      throw new TagNotFound();
    }

    String tagAssetName = assetPath(v1tagName(name, tag));
    Content tagAssetContent = dockerContentFacet.get(tagAssetName).orElse(null);
    if (tagAssetContent == null) {
      throw new TagNotFound();
    }
    // The layer id is taken from the component, not read from the tag asset's content.
    String layerId = tagComponent.get().attributes().child("docker").get("layerId").toString();
    // Serializing a plain string through the mapper yields a quoted JSON string.
    return new Content(new StringPayload(mapper.writeValueAsString(layerId), "application/json"));
  }

  /**
   * Store a tag which resolves to a layer or signature id (requires images index).
   */
  @Override
  public void putTag(final String name, final String tag, @Nullable Map<String, String> daemonMetadata, Payload content) // NOSONAR
      throws IOException
  {
    // The tag name is validated before the payload is ingested.
    validateTagName(tag);
    try (final TempBlob tempBlob = dockerContentFacet.blobs().ingest(content, HASH_ALGORITHMS)) {
      doPutTag(name, tag, daemonMetadata, tempBlob, content);
    }
  }

  /**
   * A tag may only be stored when the images index for the name exists and the referenced layer is
   * fully uploaded.
   */
  protected void doPutTag(
      final String name,
      final String tag,
      @Nullable final Map<String, String> daemonMetadata,
      final TempBlob tagContent,
      final Payload payload) throws IOException
  {
    // getImagesIndex throws ImagesNotFound when no index exists; its returned content is not used.
    getImagesIndex(name); // check if exists or throws error

    // Check layer ID exists and is validly formatted
    final String layerId = readLayerId(tagContent);
    // Throws ImageNotFound when the layer is missing or still inProgress.
    final FluentAsset metadataAsset = findMetadataAsset(layerId);

    final Optional<FluentComponent> existingTagComponent = dockerContentFacet.findComponentByNameAndTag(name, tag);
    final Map<String, Object> componentAttributes;

    if (existingTagComponent.isPresent()) {
      // Reusing the existing component's map keeps earlier keys; for example, daemonMetadata from
      // a previous put survives a later put with null metadata.
      componentAttributes = existingTagComponent.get().attributes().child("docker").backing();
    }
    else {
      componentAttributes = new HashMap<>();
    }

    componentAttributes.put("layerId", layerId);
    // The tag records a copy reference of the layer's ancestry at the time of tagging.
    componentAttributes.put("layerAncestry", metadataAsset.attributes().child("docker").get("ancestry"));
    if (daemonMetadata != null) {
      componentAttributes.put("daemonMetadata", daemonMetadata);
    }

    final Map<String, Object> assetAttributes = new HashMap<>();
    assetAttributes.put("layerId", layerId);
    // The temp blob is wrapped with the original content type so the facet stores the tag content
    // under it.
    dockerContentFacet.putTag(name, tag, new TempBlobPayload(tagContent, payload.getContentType()), assetAttributes,
        componentAttributes);
  }

  /**
   * Retrieve a blob indexed by digest.
   */
  @Override
  public Content getBlob(final DockerDigest digest) {
    // A digest with no asset yields BlobNotFound carrying that digest.
    String blobName = blobName(digest);
    Content blobContent = dockerContentFacet.get(assetPath(blobName)).orElse(null);
    if (blobContent == null) {
      throw new BlobNotFound(digest);
    }
    return blobContent;
  }

  @Override
  public void deleteBlob(final DockerDigest digest) {
    // Missing blobs are reported the same way as in getBlob; otherwise the asset is deleted.
    String blobName = assetPath(blobName(digest));
    Optional<FluentAsset> asset = dockerContentFacet.findAsset(blobName);
    if (!asset.isPresent()) {
      throw new BlobNotFound(digest);
    }
    asset.get().delete();
  }

  @Override
  protected UploadCompletion createUploadCompletion(final String name, final DockerDigest digest, final Content content,
                                                    final Upload upload) {
    // Builds the blob URL from the base URL. Example: name "lib/app" gives base +
    // "/v2/lib/app/blobs/" followed by the digest's string form.
    String location = new StringBuilder(String.valueOf(BaseUrlHolder.get()))
        .append("/v2")
        .append("/" + name)
        .append("/blobs")
        .append("/" + digest)
        .toString();

    // The range is inclusive of the last byte: an upload of 100 bytes gives "0-99".
    return new UploadCompletion(content, location, digest.toString(),
        new StringBuilder("0-").append(upload.length() - 1).toString());
  }

  @Override
  protected Content saveUploadToAsset(final Upload upload, final DockerDigest digest) throws IOException {
    // A newly stored blob gets no extra format attributes.
    final Map<String, Object> attributes = new HashMap<>();
    final Optional<FluentAsset> asset = dockerContentFacet.findAsset(assetPath(blobName(digest)));
    // A new blob is stored as gzip and read lazily from the upload's input stream with its known
    // length.
    if (!asset.isPresent()) {
      Content content = new Content(new StreamPayload(upload::getInputStream, upload.length(), "application/gzip"));
      return dockerContentFacet.putBlob(digest, content, BLOB, attributes);
    }
    else {
      // The blob already exists, so the upload is only checked against the digest and the stored
      // asset's content is returned.
      return getContent(upload, digest, asset.get());
    }
  }

  @Override
  protected Content saveUploadToAssetViaHardLink(File blobLocation, final Upload upload, final DockerDigest digest)
      throws IOException
  {
    // Same decision as saveUploadToAsset, but a new blob is linked from blobLocation instead of
    // being streamed.
    Optional <FluentAsset> asset = dockerContentFacet.findAsset(assetPath(blobName(digest)));
    if (!asset.isPresent()) {
      Content content = new Content(new StreamPayload(upload::getInputStream, upload.length(), "application/gzip"));
      return dockerContentFacet.putHardLinkedBlob(blobLocation, digest, content, BLOB);
    }
    else {
      return getContent(upload, digest, asset.get());
    }
  }

  /**
   * Generate and return the tag list.
   */
  @Override
  public Content getTagList(final String name) throws IOException {

    Iterable<FluentComponent> components = dockerContentFacet.findComponentsByName(name);

    // A name without components is reported as NameUnknown.
    if (!components.iterator().hasNext()) {
      throw new NameUnknown(name);
    }

    final V2TagListResult tagList = new V2TagListResult();
    tagList.setName(name);
    for (FluentComponent component : components) {
      // Component versions are the tag names.
      tagList.getTags().add(component.version());
    }

    // The sort is by string, so "10" comes before "9".
    Collections.sort(tagList.getTags());

    return new Content(
        new StringPayload(mapper.writeValueAsString(tagList), "application/json"));
  }

  /**
   * Put a manifest into the storage and map it with the name/tag
   */
  @Override
  public Content putManifestByTag( // NOSONAR
                                   final String name,
                                   final String tag,
                                   final Payload payload,
                                   boolean verifyManifest)
      throws IOException
  {
    // The manifest is first read as plain JSON only to learn its media type; doPutManifestByDigest
    // reads it again using that type.
    try (final TempBlob tempBlob = dockerContentFacet.blobs().ingest(payload, HASH_ALGORITHMS)) {
      V2Manifest manifest = v2ManifestUtil.readManifest(tempBlob, name, "application/json");
      return doPutManifestByTag(name, tag, tempBlob, manifest.getMediaType(), new Content(payload), verifyManifest);
    }
  }

  /**
   * Stores the manifest under its own digest and then points the tag at that digest.
   */
  protected Content doPutManifestByTag(final String name,
                                       final String tag,
                                       final TempBlob manifestContent,
                                       @Nullable final String manifestContentType,
                                       final Content content,
                                       final boolean verifyManifest) throws IOException
  {
    // compute the digest of the manifest
    DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);

    // now write by digest
    final Content digestContent = doPutManifestByDigest(name, tag, manifestDigest, manifestContent, manifestContentType,
        content, verifyManifest);

    // now associate that digest with the tag
    return dockerContentFacet.putManifestByTag(name, tag, manifestDigest, digestContent);
  }

  @Override
  public Content putManifestByDigest( // NOSONAR
                                      final String name,
                                      final DockerDigest digest,
                                      final Payload payload,
                                      final boolean verifyManifest) throws IOException
  {
    // No tag is known on this path, so null is passed to validation.
    try (final TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(payload), HASH_ALGORITHMS)) {
      V2Manifest manifest = v2ManifestUtil.readManifest(tempBlob, name, "application/json");
      return doPutManifestByDigest(name, null, digest, tempBlob, manifest.getMediaType(), new Content(payload),
          verifyManifest);
    }
  }

  protected Content doPutManifestByDigest(String name,
                                          @Nullable String tag,
                                          final DockerDigest digest,
                                          final TempBlob manifestContent,
                                          @Nullable final String manifestContentType,
                                          final Content content,
                                          final boolean verifyManifest) throws IOException
  {
    // The manifest is parsed again with the content type the caller found or supplied.
    V2Manifest manifest = v2ManifestUtil.readManifest(manifestContent, name, manifestContentType);

    if (verifyManifest) {
      // Verification runs only when requested; both import methods pass false.
      v2ManifestUtil.validateManifest(getRepository(), name, tag, manifest);
    }

    final DockerDigest manifestDigest = v2ManifestUtil.manifestDigest(manifestContent);
    // The digest computed from the stored bytes must equal the one the client named, otherwise
    // DigestInvalid is thrown and nothing is stored.
    if (!manifestDigest.equals(digest)) {
      throw new DigestInvalid("digest mismatch");
    }
    // The stored payload is the temp blob, tagged with the detected manifest content type.
    return dockerContentFacet.putManifestByDigest(name, manifestDigest,
        new Content(content, new TempBlobPayload(manifestContent, manifestContentType)));
  }

  @Override
  protected Iterable<String> getUniqueComponentNames() {
    // Names are collected into a set so each appears once; the set keeps no particular order.
    Set<String> uniqueComponentsNames = new HashSet<>();
    Iterable<String> componentsNames = dockerContentFacet.components().names("");
    for (String componentName : componentsNames) {
      uniqueComponentsNames.add(componentName);
    }
    return uniqueComponentsNames;
  }

  /**
   * Get a manifest by name and tag.
   */
  @Override
  public Content getManifestByTag(final String name, final String tag, final V2Manifest.SchemaVersion schemaVersion)
      throws IOException
  {
    // The tag path is looked up directly; if it is absent, ManifestUnknownByTag is thrown.
    Content manifestAsset = dockerContentFacet.get(assetPath(tagName(name, tag))).orElse(null);
    if (manifestAsset == null) {
      throw new ManifestUnknownByTag(name, tag);
    }

    // Depending on the requested schema version, the stored manifest may be converted before it is
    // returned.
    final Content content = v2ManifestUtil.mayDowngrade(manifestAsset, name, tag, schemaVersion, getRepository());
    return createDockerManifestContent(content, content.getContentType());
  }

  /**
   * Get a manifest by name and digest.
   */
  @Override
  public Content getManifestByDigest(final String name, final DockerDigest digest) {
    // look for it on the normal path
    Content manifestAsset = dockerContentFacet.get(assetPath(manifestName(name, digest))).orElse(null);
    // if it is not there, search the repository's assets by content digest
    if (manifestAsset == null) {
      // The fallback searches the whole repository by content digest and does not filter the paths
      // by name.
      Set<String> manifestsName = dockerAssetSearch.findByContentDigest(digest, getRepository().getName());
      if (!manifestsName.isEmpty()) {
        // Only the first path the set's iterator yields is used.
        manifestAsset = dockerContentFacet.get(manifestsName.iterator().next()).orElse(null);
      }
      if (manifestAsset == null) {
        // finally we have to assume that this digest is not known
        throw new ManifestUnknownByDigest(name, digest);
      }
    }

    // The response is built with the content type of whichever asset was found.
    return createDockerManifestContent(manifestAsset, manifestAsset.getContentType());
  }

  /**
   * Delete a manifest by name and digest.
   */
  @Override
  public void deleteManifest(final String name, final DockerDigest digest) throws IOException {
    // Both deletion paths always run; the exception is thrown only when neither of them removed
    // anything.
    boolean changed = false;
    if (maybeDeleteByContentDigest(digest, name)) {
      changed = true;
    }
    if (maybeDeleteByTag(digest, name)) {
      changed = true;
    }
    if (!changed) {
      throw new ManifestUnknownByDigest(name, digest);
    }
  }

  /**
   * For every asset with this content digest that belongs to a component of the given name,
   * deletes the asset and then its tag component; returns whether at least one pair was removed.
   */
  private boolean maybeDeleteByTag(final DockerDigest digest, final String name) {
    boolean isDeleted = false;
    Set<String>  manifestsPaths = dockerAssetSearch.findByContentDigest(digest, getRepository().getName());
    if (!manifestsPaths.isEmpty()) {
      for (String manifestPath : manifestsPaths) {
        Optional<FluentAsset> manifest = dockerContentFacet.findAsset(manifestPath);
        if (manifest.isPresent()) {
          FluentAsset manifestAsset = manifest.get();
          Optional<Component> assetComponent = manifestAsset.component();
          // Assets of other image names with the same digest are left alone.
          if (assetComponent.isPresent() && name.equals(assetComponent.get().name())) {
            Component tagComponent = assetComponent.get();
            // The component is fetched again by name and version to get a handle that can delete
            // it; if it cannot be found, the asset is kept too.
            Optional<FluentComponent> component = dockerContentFacet
                .findComponentByNameAndTag(tagComponent.name(), tagComponent.version());
            if (component.isPresent()) {
              manifestAsset.delete();
              component.get().delete();
              isDeleted = true;
            }
          }
        }
      }
      // Both exits return the same flag; an empty search result leaves it false.
      return isDeleted;
    }
    return isDeleted;
  }

  /**
   * Deletes only the manifest stored at the name-and-digest path, reporting whether it existed.
   */
  private boolean maybeDeleteByContentDigest(final DockerDigest digest, final String name) {
    Optional<FluentAsset> manifestAsset = dockerContentFacet.findAsset(assetPath(manifestName(name, digest)));
    if (manifestAsset.isPresent()) {
      manifestAsset.get().delete();
      return true;
    }
    return false;
  }

  /**
   * Returns the layer's metadata asset only when it exists and its upload has been confirmed; both
   * other cases throw ImageNotFound.
   */
  private FluentAsset findMetadataAsset(final String layerId) {
    final Optional<FluentAsset> metadataAsset = dockerContentFacet
        .findAsset(assetPath(v1layerMetadataName(layerId)));

    if (!metadataAsset.isPresent()) {
      throw new ImageNotFound();
    }

    AttributesMap formatAttributes = metadataAsset.get().attributes().child("docker");
    if (Boolean.TRUE.equals(formatAttributes.get("inProgress"))) {
      // an image whose upload has not completed is treated as missing
      throw new ImageNotFound();
    }
    return metadataAsset.get();
  }

  // Import methods

  @Override
  public Content importManifestByDigest(final String name, final DockerDigest digest, final Payload payload)
      throws IOException
  {
    // Import skips manifest verification but still enforces the digest match.
    return putManifestByDigest(name, digest, payload, false);
  }

  @Override
  public Content importManifestByTag(final String name, final String tag, final Payload payload) throws IOException {
    // The manifest is read as JSON to find its media type, then stored by digest and tag with
    // verification off.
    Content content = new Content(payload);
    try (final TempBlob tempBlob = dockerContentFacet.blobs().ingest(new Content(payload), HASH_ALGORITHMS)) {
      V2Manifest manifest = v2ManifestUtil.readManifest(tempBlob, name, "application/json");
      return doPutManifestByTag(name, tag, tempBlob, manifest.getMediaType(), content, false);
    }
  }

  @Override
  public Content importV1LayerMetadata(final String layerId, final Payload payload)
      throws IOException
  {
    // false lets an imported layer reference a parent that is not stored; a parent that is still
    // inProgress is still rejected.
    validateLayerId(layerId);
    Content content = new Content(payload);
    try (final TempBlob tempBlob = dockerContentFacet.blobs().ingest(content, HASH_ALGORITHMS)) {
      doPutLayerMetadata(layerId, tempBlob, content, false);
    }
    // The returned content wraps the payload, not the stored asset.
    return content;
  }

  @Override
  public Content importV1LayerContent(final String layerId, final Payload payload)
      throws IOException
  {
    // After the content is stored, getContent clears inProgress without the checksum comparison
    // that doPutLayerChecksum performs.
    putLayerContent(layerId, payload);
    return getContent(layerId, payload);
  }

  @Override
  public Content importV1LayerContent(final String layerId, final Payload payload, final File content)
      throws IOException
  {
    // Same as the stream variant, but the content arrives as a file and is hard-linked.
    putLayerContent(layerId, payload, content);
    return getContent(layerId, payload);
  }

  @Override
  public Content importV1ImagesIndex(final String name, final Payload content)
      throws IOException
  {
    // Storing goes through the normal upload path; the returned content only wraps the payload.
    putImagesIndex(name, content);
    return new Content(content);
  }

  @Override
  public Content importV1Tag(final String name, final String tag, Payload content)
      throws IOException
  {
    // Imported tags carry no daemon metadata, so any stored on an existing component is kept.
    putTag(name, tag, null, content);
    return new Content(content);
  }

  // Utility methods

  private void fillLayerMetadataAttributes(final String layerId, final FluentAsset asset, final Content content,
                                           final String checksum)
  {
    // Records the layer's size and checksum on its metadata; the metadata must still be
    // inProgress, otherwise ImageAlreadyExists is thrown.
    AttributesMap layerMetadataFormatAttributes = asset.attributes().child("docker");

    if (!Boolean.TRUE.equals(layerMetadataFormatAttributes.get("inProgress"))) {
      throw new ImageAlreadyExists();
    }

    layerMetadataFormatAttributes.set("layerId", layerId);
    // The size is taken from the content wrapper built from the upload payload.
    layerMetadataFormatAttributes.set("X-Docker-Size", content.getSize());
    // doPutLayerChecksum compares the client's checksum against this value.
    layerMetadataFormatAttributes.set("X-Docker-Checksum-Payload", checksum);
    asset.withAttribute("docker", layerMetadataFormatAttributes.backing());
  }

  /**
   * Requires the metadata asset to exist but, unlike findMetadataAsset, accepts it while still
   * inProgress.
   */
  private FluentAsset findAsset(final String layerId) {
    final String layerMetadataPath = assetPath(v1layerMetadataName(layerId));
    return dockerContentFacet.findAsset(layerMetadataPath).orElseThrow(ImageNotFound::new);
  }

  /**
   * Marks an imported layer as complete by removing inProgress from its metadata; a missing
   * metadata asset is silently ignored.
   */
  private Content getContent(final String layerId, final Payload payload) {
    final String metadataAssetPath = assetPath(v1layerMetadataName(layerId));

    Optional<FluentAsset> metadata = dockerContentFacet.findAsset(metadataAssetPath);

    if (metadata.isPresent()) {
      FluentAsset metadataAsset = metadata.get();
      AttributesMap formatAttributes = metadataAsset.attributes().child("docker");
      formatAttributes.remove("inProgress");

      metadataAsset.withAttribute("docker", formatAttributes.backing());
    }

    // The returned content wraps the payload, not the stored asset.
    return new Content(payload);
  }

  /**
   * The upload's bytes must still match the digest even though they are discarded; the stream is
   * closed before the existing asset is returned.
   */
  private Content getContent(final Upload upload, final DockerDigest digest, final FluentAsset asset) throws IOException {
    try(final InputStream inputStream = upload.getInputStream()) {
      DockerFacetUtils.validateContentDigest(inputStream, digest);
    }
    log.debug("Digest {} already exists, discarding.", digest);
    log.debug("UUID ALREADY exists {}", upload.getUuid());
    return asset.download();
  }
}
