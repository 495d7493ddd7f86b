/*
 * Stand-in for Nexus Repository Manager's orient StorageTx: reads and writes the component database and the blob
 * store. Reads give copies and saves store copies, as documents are read and written; each write checks the write
 * policy; a blob written without a content type gets the one its content shows. Queries evaluate just the forms the
 * Docker facets use.
 */
package org.sonatype.nexus.repository.storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import com.google.common.hash.HashCode;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.hash.Hashes;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.orient.DatabaseInstance;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.IllegalOperationException;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.WritePolicy;
import org.sonatype.nexus.repository.mime.ContentValidator;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

public class StorageTx
    implements AutoCloseable
{
  /**
   * The real StorageTx hands where clauses to OrientDB SQL; here only terms of this form are
   * understood, and findAssets rejects any other term with IllegalArgumentException.
   */
  private static final Pattern TERM = Pattern.compile("\\s*(\\S+)\\s+(?:(IS NOT NULL)|=\\s*:(\\w+))\\s*",
      Pattern.CASE_INSENSITIVE);

  /**
   * browse likewise accepts only this one statement, ordered by the selected field, and throws
   * IllegalArgumentException for any other SQL the real StorageTx would run.
   */
  private static final Pattern DISTINCT = Pattern.compile(
      "SELECT DISTINCT\\((\\w+)\\) AS (\\w+) FROM component WHERE bucket\\s*=\\s*:(\\w+) ORDER BY (\\w+)",
      Pattern.CASE_INSENSITIVE);

  private final DatabaseInstance database;

  private final BlobStore blobStore;

  private final WritePolicy writePolicy;

  private final WritePolicySelector writePolicySelector;

  private boolean active;

  public StorageTx(
      final DatabaseInstance database,
      final BlobStore blobStore,
      final WritePolicy writePolicy,
      @Nullable final WritePolicySelector writePolicySelector)
  {
    this.database = database;
    this.blobStore = blobStore;
    this.writePolicy = writePolicy;
    this.writePolicySelector = writePolicySelector;
  }

  public void begin() {
    active = true;
  }

  /**
   * Closing only clears the flag here: saves and deletes already sit in the database, unlike the
   * real StorageTx, which rolls back work left uncommitted on close.
   */
  @Override
  public void close() {
    active = false;
  }

  public Bucket findBucket(final Repository repository) {
    return db().buckets().computeIfAbsent(repository.getName(), name -> {
      Bucket bucket = new Bucket(name);
      bucket.setId(db().nextId());
      return bucket;
    });
  }

  /**
   * The first asset of the bucket whose property ("name", or an attribute path such as
   * "attributes[docker][content_digest]") equals the value.
   */
  @Nullable
  public Asset findAssetWithProperty(final String property, final Object value, final Bucket bucket) {
    List<String> path = property.startsWith("attributes[")
        ? List.of(property.substring("attributes[".length(), property.length() - 1).split("]\\[")) : null;
    return nodes(Asset.class)
        .filter(asset -> asset.bucketId().equals(bucket.getId()))
        .filter(asset -> value.equals(path == null ? field(asset, property) : attribute(asset, path)))
        .findFirst().map(Asset::copy).orElse(null);
  }

  /**
   * The assets of the repositories matching a where clause of terms joined by AND, each {@code <field> IS NOT NULL}
   * or {@code <field> = :<parameter>}; a field is "component", "name" or a dotted attribute path.
   */
  public Iterable<Asset> findAssets(
      final String whereClause,
      final Map<String, Object> parameters,
      final Iterable<Repository> repositories,
      @Nullable final String querySuffix)
  {
    // The querySuffix argument is ignored here, so no ordering or limit applies, whereas the real
    // StorageTx appends it to the query.
    Set<EntityId> buckets = buckets(repositories);
    Stream<Asset> assets = nodes(Asset.class).filter(asset -> buckets.contains(asset.bucketId()));
    for (String term : whereClause.split("(?i)\\s+AND\\s+")) {
      Matcher matcher = TERM.matcher(term);
      checkArgument(matcher.matches(), "Unsupported term: %s", term);
      assets = assets.filter(asset -> {
        Object value = matcher.group(1).startsWith("attributes.")
            ? attribute(asset, List.of(matcher.group(1).substring("attributes.".length()).split("\\.")))
            : field(asset, matcher.group(1));
        return matcher.group(2) != null ? value != null : Objects.equals(value, parameters.get(matcher.group(3)));
      });
    }
    return assets.map(Asset::copy).collect(Collectors.toList());
  }

  public Iterable<Component> findComponents(final Query query, final Iterable<Repository> repositories) {
    Set<EntityId> buckets = buckets(repositories);
    return nodes(Component.class)
        .filter(component -> buckets.contains(component.bucketId()))
        .filter(component -> query.getEquals().entrySet().stream()
            .allMatch(equal -> Objects.equals(field(component, equal.getKey()), equal.getValue())))
        .map(Component::copy)
        .collect(Collectors.toList());
  }

  @Nullable
  public Component findComponent(final EntityId id) {
    MetadataNode<?> node = db().records().get(id);
    return node instanceof Component ? ((Component) node).copy() : null;
  }

  public Iterable<Component> browseComponents(final Bucket bucket) {
    return nodes(Component.class).filter(component -> component.bucketId().equals(bucket.getId()))
        .map(Component::copy).collect(Collectors.toList());
  }

  public Iterable<Asset> browseAssets(final Component component) {
    return nodes(Asset.class).filter(asset -> component.getId().equals(asset.componentId()))
        .map(Asset::copy).collect(Collectors.toList());
  }

  /**
   * Rows of {@code SELECT DISTINCT(<field>) AS <alias> FROM component WHERE bucket=:<parameter> ORDER BY <field>}.
   */
  public Iterable<Row> browse(final String sql, final Map<String, Object> parameters) {
    Matcher matcher = DISTINCT.matcher(sql.trim());
    checkArgument(matcher.matches() && matcher.group(1).equals(matcher.group(4)), "Unsupported query: %s", sql);
    return nodes(Component.class)
        .filter(component -> component.bucketId().equals(parameters.get(matcher.group(3))))
        .map(component -> field(component, matcher.group(1)))
        .distinct()
        .sorted()
        .map(value -> new Row(Map.of(matcher.group(2), value)))
        .collect(Collectors.toList());
  }

  public Component createComponent(final Bucket bucket, final Format format) {
    return new Component(bucket.getId(), format.getValue());
  }

  public Asset createAsset(final Bucket bucket, final Format format) {
    return new Asset(bucket.getId(), format.getValue(), null);
  }

  public Asset createAsset(final Bucket bucket, final Component component) {
    return new Asset(bucket.getId(), component.format(), component.getId());
  }

  public void saveAsset(final Asset asset) {
    save(asset);
  }

  public void saveComponent(final Component component) {
    save(component);
  }

  public void deleteAsset(final Asset asset) {
    checkWritable();
    MetadataNode<?> deleted = db().records().remove(asset.getId());
    if (deleted instanceof Asset && ((Asset) deleted).blobRef() != null) {
      blobStore.delete(((Asset) deleted).blobRef().getBlobId());
    }
  }

  /**
   * Deletes the component with its assets.
   */
  public void deleteComponent(final Component component) {
    browseAssets(component).forEach(this::deleteAsset);
    checkWritable();
    db().records().remove(component.getId());
  }

  /**
   * A new blob in the blob store, of the content with those hashes.
   */
  public AssetBlob createBlob(
      final InputStreamSupplier content,
      final Map<HashAlgorithm, HashCode> hashes,
      @Nullable final String contentType) throws IOException
  {
    String type = contentType(content, contentType);
    try (InputStream in = content.get()) {
      Blob blob = blobStore.create(in, Map.of(BlobStore.CONTENT_TYPE_HEADER, type));
      return new AssetBlob(new BlobRef(blobStore.getName(), blob.getId()), blob, hashes, type);
    }
  }

  /**
   * blobName, headers and skipContentVerification are ignored here and in the overload below; the
   * real StorageTx passes the headers to the blob store and checks the content type unless
   * verification is skipped.
   */
  public AssetBlob setBlob(
      final Asset asset,
      final String blobName,
      final InputStreamSupplier content,
      final Iterable<HashAlgorithm> hashAlgorithms,
      @Nullable final Map<String, String> headers,
      @Nullable final String contentType,
      final boolean skipContentVerification) throws IOException
  {
    checkBlobWritable(asset);
    try (InputStream in = content.get()) {
      return attach(asset, createBlob(content, Hashes.hash(hashAlgorithms, in), contentType));
    }
  }

  public AssetBlob setBlob(
      final Asset asset,
      final String blobName,
      final TempBlob tempBlob,
      @Nullable final Map<String, String> headers,
      @Nullable final String contentType,
      final boolean skipContentVerification) throws IOException
  {
    checkBlobWritable(asset);
    return attach(asset, createBlob(tempBlob, tempBlob.getHashes(), contentType));
  }

  public void attachBlob(final Asset asset, final AssetBlob assetBlob) {
    checkBlobWritable(asset);
    attach(asset, assetBlob);
  }

  public Blob requireBlob(final BlobRef blobRef) {
    Blob blob = blobStore.get(blobRef.getBlobId());
    checkState(blob != null, "Missing blob %s", blobRef);
    return blob;
  }

  /**
   * The declared content type, else the one the content validator determines.
   */
  private static String contentType(final InputStreamSupplier content, @Nullable final String declared)
      throws IOException
  {
    return declared != null ? declared : new ContentValidator().determineContentType(false, content, null, null, null);
  }

  private AssetBlob attach(final Asset asset, final AssetBlob assetBlob) {
    asset.blob(assetBlob);
    return assetBlob;
  }

  private void save(final MetadataNode<?> node) {
    checkWritable();
    if (node.getId() == null) {
      node.setId(db().nextId());
    }
    db().records().put(node.getId(), (MetadataNode<?>) node.copy());
  }

  private DatabaseInstance db() {
    checkState(active, "Transaction not begun");
    return database;
  }

  private void checkWritable() {
    if (writePolicy == WritePolicy.DENY) {
      throw new IllegalOperationException("Repository is read only");
    }
  }

  /**
   * Under ALLOW_ONCE an asset's blob is written once, unless the write policy selector allows more for it.
   */
  private void checkBlobWritable(final Asset asset) {
    checkWritable();
    WritePolicy policy = writePolicySelector == null ? writePolicy : writePolicySelector.select(asset, writePolicy);
    if (asset.blobRef() != null && policy == WritePolicy.ALLOW_ONCE) {
      throw new IllegalOperationException("Repository does not allow updating asset " + asset.name());
    }
  }

  private <T> Stream<T> nodes(final Class<T> type) {
    return db().records().values().stream().filter(type::isInstance).map(type::cast);
  }

  private Set<EntityId> buckets(final Iterable<Repository> repositories) {
    return StreamSupport.stream(repositories.spliterator(), false).map(this::findBucket).map(Bucket::getId)
        .collect(Collectors.toSet());
  }

  @Nullable
  private static Object field(final MetadataNode<?> node, final String field) {
    switch (field) {
      case "name":
        return node.name();
      case "version":
        return node instanceof Component ? ((Component) node).version() : null;
      case "component":
        return node instanceof Asset ? ((Asset) node).componentId() : null;
      default:
        throw new IllegalArgumentException("Unsupported field: " + field);
    }
  }

  @Nullable
  private static Object attribute(final MetadataNode<?> node, final List<String> path) {
    Object value = node.attributes().backing();
    for (String key : path) {
      value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
    }
    return value;
  }

  /**
   * A row of a browse query.
   */
  public static class Row
  {
    private final Map<String, Object> fields;

    Row(final Map<String, Object> fields) {
      this.fields = fields;
    }

    public <T> T field(final String name, final Class<T> type) {
      return type.cast(fields.get(name));
    }
  }
}
