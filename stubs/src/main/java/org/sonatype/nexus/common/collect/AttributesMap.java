/*
 * Stand-in for Nexus Repository Manager's AttributesMap: a string-keyed map with typed reads.
 */
package org.sonatype.nexus.common.collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.google.common.reflect.TypeToken;

import static com.google.common.base.Preconditions.checkNotNull;

public class AttributesMap
{
  protected final Map<String, Object> backing;

  public AttributesMap() {
    this(new HashMap<>());
  }

  public AttributesMap(final Map<String, Object> backing) {
    this.backing = checkNotNull(backing);
  }

  @Nullable
  public Object get(final String key) {
    return backing.get(key);
  }

  @Nullable
  public <T> T get(final String key, final Class<T> type) {
    return type.cast(backing.get(key));
  }

  public <T> T get(final String key, final Class<T> type, final T defaultValue) {
    T value = get(key, type);
    return value != null ? value : defaultValue;
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public <T> T get(final String key, final TypeToken<T> type) {
    return (T) type.getRawType().cast(backing.get(key));
  }

  /**
   * Sets a value; a null value removes the key.
   */
  @Nullable
  public Object set(final String key, @Nullable final Object value) {
    return value == null ? backing.remove(key) : backing.put(key, value);
  }

  @Nullable
  public Object remove(final String key) {
    return backing.remove(key);
  }

  public boolean contains(final String key) {
    return backing.containsKey(key);
  }

  public Map<String, Object> backing() {
    return backing;
  }

  public void clear() {
    backing.clear();
  }

  /**
   * A deep copy of a value: maps (an AttributesMap as its map) and lists are copied, other values shared.
   */
  @SuppressWarnings("unchecked")
  public static <T> T copyOf(final T value) {
    if (value instanceof AttributesMap) {
      return (T) copyOf(((AttributesMap) value).backing());
    }
    if (value instanceof Map) {
      Map<String, Object> copy = new HashMap<>();
      ((Map<String, Object>) value).forEach((k, v) -> copy.put(k, copyOf(v)));
      return (T) copy;
    }
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      ((List<Object>) value).forEach(v -> copy.add(copyOf(v)));
      return (T) copy;
    }
    return value;
  }
}
