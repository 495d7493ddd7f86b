/*
 * Stores and finds Docker assets and components of a datastore repository through the fluent
 * content API, plus a separate store of foreign layer urls. Writes that get a payload ingest it
 * into a temporary blob, build the asset at its path and pass it through save, which sets the
 * content type and fills in the docker.content_digest attribute. Reads go through toContent, which
 * exposes that digest as the Docker-Content-Digest attribute. Tag writes first get or create the
 * name/tag component and bind the asset to it. Multi-result searches go through all, which walks
 * every page into one list, and doInit must run before the foreign-layer methods.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.hash.HashCode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentAssetBuilder;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.V2Exception.DigestInvalid;
import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerForeignLayersDAO;
import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerForeignLayersData;
import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerForeignLayersStore;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.docker.internal.AssetKind.MANIFEST;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.DOCKER_DIGEST_ALGORITHM;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.HASH_ALGORITHMS;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.blobName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.manifestName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.tagName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.v1tagName;
import static org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerFacetDatabaseUtils.assetPath;

/**
 * Docker content of a datastore repository. Asset paths are the Docker Registry API paths; every asset records the
 * digest of its content in its docker.content_digest attribute.
 */
@Named
public class DockerContentFacetImpl
    extends ContentFacetSupport
    implements DockerContentFacet
{
  /**
   * Page size used by every browse; all still loads the whole result, only fetching it 100 items
   * at a time.
   */
  private static final int PAGE_SIZE = 100;

  private static final String DOCKER = "docker";

  /**
   * Key, inside the docker attribute map, of the digest string that toContent and
   * findAssetByContentDigest read.
   */
  private static final String CONTENT_DIGEST = "content_digest";

  private final DataSessionSupplier sessionSupplier;

  /**
   * Created in doInit rather than the constructor because it needs the repository's storage
   * configuration; null until then.
   */
  private DockerForeignLayersStore<DockerForeignLayersDAO> foreignLayersStore;

  @Inject
  public DockerContentFacetImpl(final BlobStoreManager blobStoreManager, final DataSessionSupplier sessionSupplier) {
    super(blobStoreManager);
    this.sessionSupplier = checkNotNull(sessionSupplier);
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);
    // Uses the storage attribute dataStoreName, falling back to "nexus" when it is absent.
    foreignLayersStore = new DockerForeignLayersStore<>(sessionSupplier,
        configuration.attributes("storage").get("dataStoreName", String.class, "nexus"), DockerForeignLayersDAO.class);
  }

  @Override
  public Optional<FluentAsset> findAsset(final String path) {
    return assets().path(path).find();
  }

  @Override
  public Iterable<FluentAsset> findAssets(final String name, final Map<String, Object> attributes) {
    // Loads every matching asset at once; the token overload below returns a single page instead.
    return all(token -> findAssets(name, attributes, token));
  }

  @Override
  public Continuation<FluentAsset> findAssets(
      final String name,
      final Map<String, Object> attributes,
      final String continuationToken)
  {
    return assets().byFilter(name, attributes).browse(PAGE_SIZE, continuationToken);
  }

  @Override
  public FluentAsset findAssetByContentDigest(final DockerDigest digest) {
    // Scans all assets, compares each recorded digest string with the digest's string form and
    // returns the first match, or null when none matches; assets without the attribute never
    // match.
    return all(token -> assets().matching(asset -> digest.toString().equals(contentDigest(asset)))
        .browse(PAGE_SIZE, token)).stream().findFirst().orElse(null);
  }

  @Override
  public Optional<FluentComponent> findComponentByNameAndTag(final String imageName, final String tag) {
    return components().name(imageName).version(tag).find();
  }

  @Override
  public Iterable<FluentComponent> findComponentsByName(final String name) {
    // The name filter runs on each browsed component, so every component is read; an image with
    // tags latest and 1.0 yields both.
    return all(token -> components().matching(component -> name.equals(component.name())).browse(PAGE_SIZE, token));
  }

  @Override
  public Optional<Content> get(final String path) {
    return findAsset(path).map(DockerContentFacetImpl::toContent);
  }

  @Override
  public Content putHardLinkedBlob(
      final String path,
      final Payload content,
      final AssetKind kind,
      final Map<String, Object> assetAttributes)
  {
    // Closing the temporary blob after the asset has been saved keeps the temporary copy from
    // outliving the call.
    try (TempBlob tempBlob = blobs().ingest(content, HASH_ALGORITHMS)) {
      return putHardLinkedBlob(path, tempBlob, content, kind, assetAttributes);
    }
  }

  @Override
  public Content putHardLinkedBlob(
      final String path,
      final TempBlob tempBlob,
      final Payload contentPayload,
      final AssetKind assetKind,
      final Map<String, Object> assetAttributes)
  {
    // The asset gets no component; its digest comes from assetAttributes when given, otherwise
    // save takes it from the blob's sha256 checksum.
    return toContent(save(assets().path(path).kind(assetKind.name()).blob(tempBlob), contentPayload, assetAttributes));
  }

  @Override
  public Content putTag(
      final String imageName,
      final String tag,
      final Payload payload,
      final Map<String, Object> assetAttributes,
      final Map<String, Object> componentAttributes)
  {
    // Stored at the V1 tag path; componentAttributes are merged into the tag component's docker
    // attributes before the asset is saved.
    return putComponentAsset(assetPath(v1tagName(imageName, tag)), AssetKind.TAG,
        tagComponent(imageName, tag, componentAttributes), payload, assetAttributes);
  }

  @Override
  public Content putManifestByTag(
      final String imageName,
      final String tag,
      final DockerDigest digest,
      final Payload content)
  {
    // Because the caller's digest is passed in the attributes, save keeps it instead of computing
    // one, and the manifest is served with this digest.
    return putComponentAsset(assetPath(tagName(imageName, tag)), MANIFEST, tagComponent(imageName, tag, new HashMap<>()),
        content, digestAttributes(digest));
  }

  @Override
  public Content putManifestByDigest(final String imageName, final DockerDigest digest, final Payload content) {
    // Unlike putManifestByTag, no component is attached, so one manifest can exist both as a tag
    // asset and as a digest asset.
    return putHardLinkedBlob(assetPath(manifestName(imageName, digest)), content, MANIFEST, digestAttributes(digest));
  }

  /**
   * Stores a blob at its path, refusing content whose digest is not the one given.
   */
  @Override
  public Content putBlob(
      final DockerDigest digest,
      final Payload content,
      final AssetKind assetKind,
      final Map<String, Object> assetAttributes)
  {
    try (TempBlob tempBlob = blobs().ingest(content, HASH_ALGORITHMS)) {
      // Recomputes the sha256 of the ingested bytes; a claimed sha256:ab… against a computed
      // sha256:cd… throws DigestInvalid before anything is saved.
      HashCode hash = tempBlob.getHashes().get(DOCKER_DIGEST_ALGORITHM);
      if (!digest.equals(new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), hash.toString()))) {
        throw new DigestInvalid("digest mismatch: expected " + digest + ", got sha256:" + hash);
      }
      // Copies the caller's map so adding the digest leaves it unchanged.
      Map<String, Object> attributes = new HashMap<>(assetAttributes);
      attributes.put(CONTENT_DIGEST, digest.toString());
      // Hands on the already ingested tempBlob, so the bytes are not read a second time.
      return putHardLinkedBlob(assetPath(blobName(digest)), tempBlob, content, assetKind, attributes);
    }
  }

  @Override
  public Content putHardLinkedBlob(
      final File file,
      final DockerDigest digest,
      final Payload contentPayload,
      final AssetKind blob) throws IOException
  {
    // The file is opened only when putBlob ingests it, which also checks its digest; size is the
    // file length and the content type comes from the given payload.
    return putBlob(digest, new StreamPayload(() -> Files.newInputStream(file.toPath()), file.length(),
        contentPayload.getContentType()), blob, new HashMap<>());
  }

  @Override
  public Content putHardLinkedBlob(
      final String path,
      final Blob blob,
      final Map<HashAlgorithm, HashCode> hashCodes,
      final Payload content,
      final AssetKind assetKind)
  {
    // Attaches an existing blob with the given hashes instead of ingesting; with no attributes
    // passed, save takes the digest from the blob's sha256 checksum.
    return toContent(save(assets().path(path).kind(assetKind.name()).blob(blob, hashCodes), content, new HashMap<>()));
  }

  /**
   * Stores the layer's ancestry, a JSON list of ids, at v1/images/<id>/ancestry.
   */
  @Override
  public void putAncestry(final String imageName, final String imageId, final List<String> parentIdPath) {
    try {
      Map<String, Object> attributes = new HashMap<>();
      attributes.put("layerId", imageId);
      // Serialises the id list as JSON, so ["b","a"] becomes the asset bytes, and records layerId
      // as an attribute.
      putHardLinkedBlob(assetPath("v1/images/" + imageId + "/ancestry"),
          new BytesPayload(mapper.writeValueAsBytes(parentIdPath), "application/json"), AssetKind.LAYER_ANCESTRY,
          attributes);
    }
    catch (JsonProcessingException e) {
      // Wraps the checked serialisation error because this method declares no checked exception.
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public void updateForeignLayerUrls(final String blobPath, final List<String> urls) throws JsonProcessingException {
    // Keys the row by the blob path's last segment, so "/v2/app/blobs/sha256:ab" gives
    // "sha256:ab", and stores the urls as JSON text.
    foreignLayersStore.updateForeignLayerUrls(
        new DockerForeignLayersData(blobPath.substring(blobPath.lastIndexOf('/') + 1), mapper.writeValueAsString(urls)));
  }

  @Override
  public Iterable<FluentAsset> findV1ChildAssets(final String parentId) {
    // Reads every asset and keeps V1 layer metadata whose docker parent attribute equals parentId.
    return all(token -> assets()
        .matching(asset -> AssetKind.LAYER_METADATA.name().equals(asset.kind())
            && parentId.equals(asset.attributes(DOCKER).get("parent")))
        .browse(PAGE_SIZE, token));
  }

  @Override
  public List<String> getForeignLayerUrls(final String parentImageId) throws JsonProcessingException {
    DockerForeignLayersData data = foreignLayersStore.getForeignLayerUrls(parentImageId);
    // A missing row gives an empty list rather than null; otherwise the stored JSON text is parsed
    // back into the list.
    return data == null ? new ArrayList<>() : mapper.readValue(data.getUrls(), new TypeReference<List<String>>() { });
  }

  /**
   * The first page, of {@code limit} components, of the V1 components last updated before the offset.
   */
  @Override
  public Continuation<FluentComponent> getV1ComponentsBeforeOffset(final OffsetDateTime offset, final String limit) {
    // Returns only the first page, since the token is null; limit must be a decimal string or
    // parseInt throws NumberFormatException. A component qualifies when its docker attributes
    // contain layerId and its last update is strictly before offset.
    return components()
        .matching(component -> component.attributes(DOCKER).contains("layerId")
            && component.lastUpdated().isBefore(offset))
        .browse(Integer.parseInt(limit), null);
  }

  private Content putComponentAsset(
      final String path,
      final AssetKind kind,
      final FluentComponent component,
      final Payload payload,
      final Map<String, Object> attributes)
  {
    // The component must exist before the asset is built, because the builder binds the asset to
    // it.
    try (TempBlob tempBlob = blobs().ingest(payload, HASH_ALGORITHMS)) {
      return toContent(save(assets().path(path).kind(kind.name()).component(component).blob(tempBlob), payload,
          attributes));
    }
  }

  private FluentComponent tagComponent(final String imageName, final String tag, final Map<String, Object> attributes) {
    // Reuses an existing name/tag component, so repeated pushes of one tag update a single
    // component.
    FluentComponent component = components().name(imageName).version(tag).getOrCreate();
    Map<String, Object> dockerAttributes = component.attributes(DOCKER).backing();
    // Caller attributes go in first and imageName and imageTag last, so those two always reflect
    // the arguments.
    dockerAttributes.putAll(attributes);
    dockerAttributes.put("imageName", imageName);
    dockerAttributes.put("imageTag", tag);
    return component.withAttribute(DOCKER, dockerAttributes);
  }

  /**
   * Saves the asset with the payload's content type and the docker attributes, recording its content digest.
   */
  private FluentAsset save(final FluentAssetBuilder builder, final Payload payload, final Map<String, Object> attributes) {
    // Saves first, because the content type and attributes are set on the saved asset and its
    // blob.
    FluentAsset asset = builder.save();
    Map<String, Object> dockerAttributes = new HashMap<>(attributes);
    asset.blob().ifPresent(assetBlob -> {
      if (payload.getContentType() != null) {
        stores().assetBlobStore.setContentType(assetBlob, payload.getContentType());
      }
      // putIfAbsent keeps a digest the caller supplied; otherwise the digest is built from the
      // blob's sha256 checksum.
      dockerAttributes.putIfAbsent(CONTENT_DIGEST,
          new DockerDigest(DOCKER_DIGEST_ALGORITHM.name(), assetBlob.checksums().get(DOCKER_DIGEST_ALGORITHM.name()))
              .toString());
    });
    return asset.withAttribute(DOCKER, dockerAttributes);
  }

  private static Map<String, Object> digestAttributes(final DockerDigest digest) {
    Map<String, Object> attributes = new HashMap<>();
    attributes.put(CONTENT_DIGEST, digest.toString());
    return attributes;
  }

  private static String contentDigest(final FluentAsset asset) {
    return asset.attributes(DOCKER).get(CONTENT_DIGEST, String.class);
  }

  private static Content toContent(final FluentAsset asset) {
    Content content = asset.download();
    // Sets the stored digest string as Docker-Content-Digest, or null for an asset saved without
    // one.
    content.getAttributes().set("Docker-Content-Digest", contentDigest(asset));
    return content;
  }

  private static <T> List<T> all(final Function<String, Continuation<T>> browse) {
    List<T> all = new ArrayList<>();
    Continuation<T> page = browse.apply(null);
    // Starts with a null token, passes each page's next token to the following call and stops at
    // the first empty page.
    while (!page.isEmpty()) {
      all.addAll(page);
      page = browse.apply(page.nextContinuationToken());
    }
    return all;
  }
}
