/*
 * Stand-in for Nexus Repository Manager's AssetData: an asset held in memory in its repository's content. Reads of
 * its attributes are copies, as from a database row; withAttribute stores a copy of the value (an AttributesMap as its
 * map).
 */
package org.sonatype.nexus.repository.content.store;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.collect.AttributesMap;
import org.sonatype.nexus.common.collect.NestedAttributesMap;
import org.sonatype.nexus.repository.content.AssetBlob;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;

import static com.google.common.base.Preconditions.checkState;

public class AssetData
    implements FluentAsset
{
  private final Map<String, AssetData> home;

  private final BlobStore blobStore;

  private final String path;

  private final Map<String, Object> attributes = new HashMap<>();

  private String kind;

  private ComponentData component;

  private AssetBlobData blob;

  private OffsetDateTime lastDownloaded;

  public AssetData(final Map<String, AssetData> home, final BlobStore blobStore, final String path) {
    this.home = home;
    this.blobStore = blobStore;
    this.path = path;
  }

  @Override
  public String path() {
    return path;
  }

  @Override
  public String kind() {
    return kind;
  }

  @Override
  public NestedAttributesMap attributes() {
    return new NestedAttributesMap("attributes", AttributesMap.copyOf(attributes));
  }

  @Override
  public NestedAttributesMap attributes(final String key) {
    return attributes().child(key);
  }

  @Override
  public Optional<Component> component() {
    return Optional.ofNullable(component);
  }

  @Override
  public Optional<AssetBlob> blob() {
    return Optional.ofNullable(blob);
  }

  @Override
  public Optional<OffsetDateTime> lastDownloaded() {
    return Optional.ofNullable(lastDownloaded);
  }

  @Override
  public FluentAsset withAttribute(final String key, final Object value) {
    attributes.put(key, AttributesMap.copyOf(value));
    return this;
  }

  @Override
  public Content download() {
    checkState(blob != null, "Asset %s has no blob", path);
    Blob content = blobStore.get(blob.blobRef().getBlobId());
    checkState(content != null, "Blob of asset %s is missing", path);
    return new Content(new StreamPayload(content::getInputStream, content.getSize(), blob.contentType()));
  }

  @Override
  public FluentAsset markAsDownloaded() {
    lastDownloaded = OffsetDateTime.now();
    return this;
  }

  @Override
  public boolean delete() {
    if (blob != null) {
      blobStore.delete(blob.blobRef().getBlobId());
    }
    return home.remove(path, this);
  }

  public void setKind(final String kind) {
    this.kind = kind;
  }

  public void setComponent(final ComponentData component) {
    this.component = component;
  }

  /**
   * Attaches a blob, deleting the one it replaces.
   */
  public void setBlob(final AssetBlobData blob) {
    if (this.blob != null && !this.blob.blobRef().getBlobId().equals(blob.blobRef().getBlobId())) {
      blobStore.delete(this.blob.blobRef().getBlobId());
    }
    this.blob = blob;
  }

  boolean belongsTo(final ComponentData owner) {
    return component == owner;
  }
}
