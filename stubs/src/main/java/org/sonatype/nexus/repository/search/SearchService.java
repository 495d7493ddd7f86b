/*
 * Stand-in for Nexus Repository Manager's SearchService: searches the components of the repositories that the
 * RepositoryManager holds, on either storage. A filter's field is the component's name or, under "assets.", a dotted
 * path of an asset's attributes; it matches where its value contains the filter's value.
 */
package org.sonatype.nexus.repository.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.entity.Continuation;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.Component;
import org.sonatype.nexus.repository.storage.StorageFacet;
import org.sonatype.nexus.repository.storage.StorageTx;

import static com.google.common.base.Preconditions.checkNotNull;

public class SearchService
{
  private final RepositoryManager repositoryManager;

  public SearchService(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  public Iterable<ComponentSearchResult> browse(final SearchRequest request) {
    return find(request);
  }

  public long count(final SearchRequest request) {
    return find(request).size();
  }

  public SearchResponse search(final SearchRequest request) {
    return new SearchResponse(find(request).stream()
        .skip(request.getOffset())
        .limit(request.getLimit())
        .collect(Collectors.toList()));
  }

  private List<ComponentSearchResult> find(final SearchRequest request) {
    List<ComponentSearchResult> hits = new ArrayList<>();
    for (Repository repository : repositoryManager.browse()) {
      if (request.getRepositories().isEmpty() || request.getRepositories().contains(repository.getName())) {
        repository.optionalFacet(ContentFacet.class).ifPresent(content -> hits.addAll(components(repository, content)));
        repository.optionalFacet(StorageFacet.class).ifPresent(storage -> hits.addAll(components(repository, storage)));
      }
    }
    List<ComponentSearchResult> matching = hits.stream()
        .filter(hit -> request.getSearchFilters().entrySet().stream().allMatch(filter -> matches(hit, filter)))
        .collect(Collectors.toList());
    if (request.getSortField() != null) {
      Comparator<ComponentSearchResult> order =
          Comparator.comparing(hit -> String.valueOf(value(hit, request.getSortField())));
      matching.sort(order);
    }
    return matching;
  }

  private static List<ComponentSearchResult> components(final Repository repository, final ContentFacet content) {
    List<ComponentSearchResult> results = new ArrayList<>();
    Continuation<FluentComponent> page = content.components().browse(100, null);
    while (!page.isEmpty()) {
      for (FluentComponent component : page) {
        results.add(new ComponentSearchResult(repository.getName(), component.name(), component.version(),
            component.assets().stream()
                .map(asset -> new AssetSearchResult(asset.path(), asset.attributes().backing()))
                .collect(Collectors.toList())));
      }
      page = content.components().browse(100, page.nextContinuationToken());
    }
    return results;
  }

  private static List<ComponentSearchResult> components(final Repository repository, final StorageFacet storage) {
    List<ComponentSearchResult> results = new ArrayList<>();
    try (StorageTx tx = storage.txSupplier().get()) {
      tx.begin();
      for (Component component : tx.browseComponents(tx.findBucket(repository))) {
        List<AssetSearchResult> assets = new ArrayList<>();
        tx.browseAssets(component).forEach(asset -> assets.add(new AssetSearchResult(asset.name(),
            asset.attributes().backing())));
        results.add(new ComponentSearchResult(repository.getName(), component.name(), component.version(), assets));
      }
    }
    return results;
  }

  private static boolean matches(final ComponentSearchResult hit, final Map.Entry<String, String> filter) {
    if (filter.getKey().startsWith("assets.")) {
      String field = filter.getKey().substring("assets.".length());
      return hit.getAssets().stream().anyMatch(asset -> contains(assetValue(asset, field), filter.getValue()));
    }
    return contains(value(hit, filter.getKey()), filter.getValue());
  }

  private static boolean contains(@Nullable final Object value, final String expected) {
    return value != null && String.valueOf(value).contains(expected);
  }

  @Nullable
  private static Object value(final ComponentSearchResult hit, final String field) {
    // This stub can read only the "name" field, so any other field gives null. A filter on such a
    // field matches nothing, and sorting on it leaves the hits in the order they were found,
    // because every key becomes "null" and List.sort is stable. Nexus Repository Manager's search,
    // by contrast, also filters and sorts on fields such as version.
    switch (field) {
      case "name":
        return hit.getName();
      default:
        return null;
    }
  }

  @Nullable
  private static Object assetValue(final AssetSearchResult asset, final String field) {
    if (!field.startsWith("attributes.")) {
      return null;
    }
    Object value = asset.getAttributes();
    for (String key : field.substring("attributes.".length()).split("\\.")) {
      value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
    }
    return value;
  }
}
