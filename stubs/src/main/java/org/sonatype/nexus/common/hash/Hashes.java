/*
 * Stand-in for Nexus Repository Manager's Hashes: hashes a stream with one or more algorithms.
 */
package org.sonatype.nexus.common.hash;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;

public final class Hashes
{
  private Hashes() {
  }

  public static HashCode hash(final HashAlgorithm algorithm, final InputStream input) throws IOException {
    return hash(List.of(algorithm), input).get(algorithm);
  }

  public static Map<HashAlgorithm, HashCode> hash(final Iterable<HashAlgorithm> algorithms, final InputStream input)
      throws IOException
  {
    Map<HashAlgorithm, Hasher> hashers = new LinkedHashMap<>();
    algorithms.forEach(algorithm -> hashers.put(algorithm, algorithm.function().newHasher()));
    byte[] buffer = new byte[8192];
    int read;
    while ((read = input.read(buffer)) != -1) {
      for (Hasher hasher : hashers.values()) {
        hasher.putBytes(buffer, 0, read);
      }
    }
    Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
    hashers.forEach((algorithm, hasher) -> hashes.put(algorithm, hasher.hash()));
    return hashes;
  }
}
