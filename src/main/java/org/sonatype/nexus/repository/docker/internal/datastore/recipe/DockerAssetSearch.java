/*
 * Finds the asset paths in one repository whose docker content digest equals a given digest, using
 * the search service. findByContentDigest filters search hits by the content_digest attribute and
 * asks the inherited helper for the matching asset in each component hit. It then collects those
 * assets' paths.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;

import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerAssetSearchSupport;
import org.sonatype.nexus.repository.search.AssetSearchResult;
import org.sonatype.nexus.repository.search.ComponentSearchResult;
import org.sonatype.nexus.repository.search.SearchRequest;
import org.sonatype.nexus.repository.search.SearchService;

@Named
public class DockerAssetSearch
    extends DockerAssetSearchSupport
{
  private final SearchService searchService;

  @Inject
  public DockerAssetSearch(final SearchService searchService) {
    this.searchService = Preconditions.checkNotNull(searchService);
  }

  /**
   * Returns an empty set, not null, when nothing matches in the shown code.
   */
  @Nullable
  public Set<String> findByContentDigest(final DockerDigest digest, final String repositoryName) {
    // A TreeSet returns the paths sorted and merges duplicates that arrive from several
    // components.
    Set<String> manifests = new TreeSet<>();

    // Authorization is disabled on the request, so the current user's permissions do not narrow
    // the results.
    SearchRequest request = SearchRequest.builder()
        .searchFilter("assets.attributes.docker.content_digest", digest.toString())
        .repository(repositoryName)
        .disableAuthorization()
        .build();
    Iterable<ComponentSearchResult> browse = searchService.browse(request);

    for (ComponentSearchResult s : browse) {
      // The helper yields null for a component hit without an asset carrying this digest, and such
      // hits are skipped.
      AssetSearchResult matchingAsset = getSearchAssetMatchingContentDigest(s, digest);
      if (null != matchingAsset) {
        manifests.add(matchingAsset.getPath());
      }
    }

    return manifests;

  }

}
