/*
 * Decides whether docker components may move between repositories and, before a move, copies the
 * content a component needs into the destination. Any repository may be a source or target, but a
 * component whose docker attributes hold layerId cannot move. beforeMove reads the component's
 * single manifest and lists the manifest path plus one blob path per referenced digest. It then
 * copies each listed asset into the destination unless that path already exists there.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.director.ContentDirector;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

@Named("docker")
@Singleton
public class DockerComponentDirector
    implements ContentDirector
{
  private final V2ManifestUtil v2ManifestUtil;

  @Inject
  public DockerComponentDirector(final V2ManifestUtil v2ManifestUtil) {
    this.v2ManifestUtil = Preconditions.checkNotNull(v2ManifestUtil);
  }

  @Override
  public boolean allowMoveTo(Repository repository) {
    return true;
  }

  @Override
  public boolean allowMoveTo(FluentComponent component, Repository repository) {
    // A component is allowed to move only if its docker attribute map has no layerId key, whatever
    // the target repository.
    return !component.attributes().child("docker").contains("layerId");
  }

  @Override
  public boolean allowMoveFrom(Repository repository) {
    return true;
  }

  @Override
  public Component beforeMove(
      Component component,
      List<? extends Asset> assets,
      Repository source,
      Repository destination)
  {
    // The component is returned unchanged; only the destination's stored assets change.
    List<String> assetNamesToCopy = getAssetsToCopy(source, component, assets);
    maybeCopyAssets(source, destination, assetNamesToCopy);
    return component;
  }

  private List<String> getAssetsToCopy(
      final Repository source,
      final Component component,
      final List<? extends Asset> assets)
  {
    // Any asset count other than one, zero included, aborts the move with IllegalStateException.
    if (assets.size() != 1) {
      throw new IllegalStateException(String.format("Docker component must have exactly one asset; component: %s",
          component.name()));
    }
    Asset manifestAsset = assets.get(0);

    // The manifest digest comes from the asset's docker content_digest attribute, not from its
    // path.
    String manifestDigest = manifestAsset.attributes().child("docker").get("content_digest", String.class);
    if (manifestDigest == null) {
      throw new IllegalStateException(String.format("Docker component asset must reference the manifest digest; component: %s, asset: %s",
          component.name(),
          manifestAsset.path()));
    }
    // For example, name library/app and digest sha256:abc give
    // /v2/library/app/manifests/sha256:abc.
    String manifestAssetName = String.format("/v2/%s/manifests/%s", component.name(), manifestDigest);
    DockerContentFacet facet = source.facet(DockerContentFacet.class);
    // The manifest is read back from the source repository by that rebuilt path.
    Optional<Content> content = facet.get(manifestAssetName);
    Content manifestContent = content.orElseThrow(() -> new IllegalStateException(String.format("Unable read asset: %s",
        manifestAssetName)));

    try {
      V2Manifest manifest =
          v2ManifestUtil.readManifest(manifestContent::openInputStream, "manifest", manifestContent.getContentType());
      // The manifest name comes first, followed by blobs under the shared /v2/-/blobs/ prefix, so
      // a manifest referencing two digests yields three names.
      return Stream.concat(
          Stream.of(manifestAssetName),
          manifest.referencedDigests().stream().map(digest -> String.format("/v2/-/blobs/%s", digest.toString())))
          .collect(Collectors.toList());
    }
    catch (IOException e) {
      // A parse failure is rethrown unchecked and stops the move before anything is copied.
      throw new IllegalStateException(String.format("Unable read manifest for component: %s", component.name()), e);
    }
  }

  private void maybeCopyAssets(
      final Repository source,
      final Repository destination,
      final List<String> assetNamesToCopy)
  {
    DockerContentFacet sourceFacet = source.facet(DockerContentFacet.class);
    DockerContentFacet destinationFacet = destination.facet(DockerContentFacet.class);

    // If a name is absent from the source, it throws, and the names handled before it stay copied.
    for (String assetName : assetNamesToCopy) {
      FluentAsset sourceAsset = sourceFacet.findAsset(assetName)
          .orElseThrow(() -> new IllegalStateException(String.format("Unable read asset: %s", assetName)));
      // The source content is always ingested with the docker hash algorithms, and
      // try-with-resources closes the temp blob after any save.
      try (TempBlob blob = destinationFacet.blobs().ingest(sourceAsset.download(), DockerFacetUtils.HASH_ALGORITHMS)) {
        Optional<FluentAsset> destinationAsset = destinationFacet.findAsset(sourceAsset.path());
        // An asset already present at the same destination path is kept as is, so blobs shared by
        // several manifests are stored once.
        if (!destinationAsset.isPresent()) {
          // A new asset keeps the source path and kind and carries over the source's docker
          // attribute map.
          destinationFacet.assets()
              .path(sourceAsset.path())
              .kind(sourceAsset.kind())
              .blob(blob)
              .save()
              .withAttribute("docker", sourceAsset.attributes().child("docker").backing());
        }
      }
    }
  }
}
