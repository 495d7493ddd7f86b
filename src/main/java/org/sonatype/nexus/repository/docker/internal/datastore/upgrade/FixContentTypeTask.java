/*
 * Scans each repository's MANIFEST assets in pages and checks the media type read from each
 * manifest against the content type stored for its asset blob. On a mismatch it rewrites the type
 * both in the content store and in the blob store's own attributes. execute drives the paging, and
 * maybeFixContentType handles one asset at a time. Cancellation is checked only between pages.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.upgrade;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobAttributes;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobRef;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.logging.task.TaskLogType;
import org.sonatype.nexus.logging.task.TaskLogging;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.datastore.recipe.V2ManifestUtilImpl;
import org.sonatype.nexus.scheduling.Cancelable;

/**
 * This task checks existing Docker manifests content types and fixes them.
 */
@Named
@TaskLogging(TaskLogType.NEXUS_LOG_ONLY)
public class FixContentTypeTask
    extends RepositoryTaskSupport
    implements Cancelable
{
  private final V2ManifestUtilImpl v2ManifestUtil;

  /**
   * Page size for each asset browse.
   */
  private static final int ASSET_BROWSE_LIMIT = 100;

  private final BlobStoreManager blobStoreManager;

  @Inject
  public FixContentTypeTask(
      final V2ManifestUtilImpl v2ManifestUtil,
      final BlobStoreManager blobStoreManager)
  {
    this.v2ManifestUtil = v2ManifestUtil;
    this.blobStoreManager = blobStoreManager;
  }

  @Override
  protected void execute(final Repository repository) {
    log.info("Checking metadata content types for {}", repository.getName());
    // The cast is needed because stores() is reached through ContentFacetSupport rather than the
    // ContentFacet interface.
    ContentFacetSupport contentFacet = (ContentFacetSupport) repository.facet(ContentFacet.class);
    AssetBlobStore<?> assetBlobStore = contentFacet.stores().assetBlobStore;

    // A null token requests the first page.
    Continuation<FluentAsset> assets =
        contentFacet.assets().byKind(AssetKind.MANIFEST.name()).browse(ASSET_BROWSE_LIMIT, null);
    // Stops on cancellation or on an empty page; once a page has started, all its assets are
    // processed.
    while (!isCanceled() && !assets.isEmpty()) {
      assets.forEach(
          asset -> maybeFixContentType(assetBlobStore, asset));

      // Resumes from the last page's continuation token, so each asset is visited once per run.
      assets = contentFacet
          .assets()
          .byKind(AssetKind.MANIFEST.name())
          .browse(ASSET_BROWSE_LIMIT, assets.nextContinuationToken());
    }
  }

  @VisibleForTesting
  void maybeFixContentType(final AssetBlobStore<?> assetBlobStore, final FluentAsset asset) {
    // Assets without a blob, with an unknown blob store or with a missing blob are all skipped
    // without logging.
    asset.blob().ifPresent(assetBlob -> {
      BlobRef blobRef = assetBlob.blobRef();
      BlobStore blobStore = blobStoreManager.get(blobRef.getStore());
      if (blobStore != null) {
        BlobId blobId = blobRef.getBlobId();
        Blob blob = blobStore.get(blobId);
        if (blob != null) {
          try {
            V2Manifest manifest = v2ManifestUtil.readManifest(blob::getInputStream, asset.path(), "application/json");
            String manifestType = manifest.getMediaType();
            // The comparison uses the manifest's type as the receiver, so a null stored content
            // type counts as a mismatch and gets fixed.
            if (!manifestType.equals(assetBlob.contentType())) {
              //type found in the manifest and the type stored in the blob doesn't match so redo it.
              log.info("Fixing content type {} {} -> {}", asset.path(), assetBlob.contentType(), manifestType);
              assetBlobStore.setContentType(assetBlob, manifestType);

              // After the database row is updated, the blob's stored attributes are re-read,
              // changed and written back so both copies carry the new type.
              BlobAttributes blobAttributes = blobStore.getBlobAttributes(blobId);
              blobAttributes.getProperties().setProperty(BlobStore.CONTENT_TYPE_HEADER, manifestType);
              blobStore.setBlobAttributes(blobId, blobAttributes);
            }
          }
          catch (IOException e) {
            // A manifest that cannot be read is logged, and the scan moves on to the next asset.
            log.error("Unable to read manifest " + asset.path(), e);
          }
        }
      }
    });
  }

  @Override
  protected boolean appliesTo(final Repository repository) {
    // Accepts any repository it is given; the manager narrows the list to Docker hosted
    // repositories.
    return true;
  }

  @Override
  public String getMessage() {
    return getName();
  }
}
