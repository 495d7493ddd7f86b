/*
 * Stand-in for Nexus Repository Manager's FluentAssets: the assets of a repository, by path, by kind or by filter.
 */
package org.sonatype.nexus.repository.content.fluent;

import java.util.Map;
import java.util.NavigableMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.content.store.AssetData;

public class FluentAssets
{
  private static final ObjectMapper mapper = new ObjectMapper();

  private static final Pattern TERM =
      Pattern.compile("\\s*(\\S+)\\s+(?:(IS NOT NULL)|LIKE\\s+#\\{filterParams\\.(\\w+)})\\s*", Pattern.CASE_INSENSITIVE);

  private final NavigableMap<String, AssetData> assets;

  private final BlobStore blobStore;

  public FluentAssets(final NavigableMap<String, AssetData> assets, final BlobStore blobStore) {
    this.assets = assets;
    this.blobStore = blobStore;
  }

  public FluentAssetBuilder path(final String path) {
    return new FluentAssetBuilder(assets, blobStore, path);
  }

  public FluentQuery<FluentAsset> byKind(final String kind) {
    return new FluentQuery<>(assets, asset -> kind.equals(asset.kind()));
  }

  /**
   * Assets matching a filter of terms joined by AND, each {@code <column> IS NOT NULL} or
   * {@code <column> LIKE #{filterParams.<key>}}, over the columns component_id and attributes::text.
   */
  public FluentQuery<FluentAsset> byFilter(final String filter, final Map<String, Object> filterParams) {
    Predicate<FluentAsset> predicate = asset -> true;
    // Only terms of the two forms, joined by AND, are understood here, and any other term throws,
    // unlike Nexus, which passes the filter to the database as SQL.
    for (String term : filter.split("(?i)\\s+AND\\s+")) {
      Matcher matcher = TERM.matcher(term);
      if (!matcher.matches()) {
        throw new IllegalArgumentException("Unsupported filter term: " + term);
      }
      String column = matcher.group(1);
      if (matcher.group(2) != null) {
        predicate = predicate.and(asset -> column(asset, column) != null);
      }
      else {
        Pattern like = like(String.valueOf(filterParams.get(matcher.group(3))));
        predicate = predicate.and(asset -> {
          String value = column(asset, column);
          return value != null && like.matcher(value).matches();
        });
      }
    }
    return new FluentQuery<>(assets, predicate);
  }

  /**
   * The assets that the predicate accepts.
   */
  public FluentQuery<FluentAsset> matching(final Predicate<? super FluentAsset> predicate) {
    return new FluentQuery<>(assets, predicate);
  }

  @Nullable
  private static String column(final FluentAsset asset, final String column) {
    switch (column) {
      case "component_id":
        // Here component_id reads as name:version, whereas in the Nexus database it is a numeric
        // key.
        return asset.component().map(component -> component.name() + ":" + component.version()).orElse(null);
      case "attributes::text":
        try {
          return mapper.writeValueAsString(asset.attributes().backing());
        }
        catch (JsonProcessingException e) {
          throw new IllegalStateException(e);
        }
      default:
        throw new IllegalArgumentException("Unsupported filter column: " + column);
    }
  }

  private static Pattern like(final String pattern) {
    StringBuilder regex = new StringBuilder();
    for (String part : pattern.split("(?=[%_])|(?<=[%_])")) {
      regex.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
    }
    return Pattern.compile(regex.toString(), Pattern.DOTALL);
  }
}
