/*
 * Stand-in for Nexus Repository Manager's HashAlgorithm: a named Guava hash function.
 */
package org.sonatype.nexus.common.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

/**
 * This stub defines only SHA-1 and SHA-256, while the Nexus class also offers MD5 and SHA-512.
 */
public final class HashAlgorithm
{
  @SuppressWarnings("deprecation")
  public static final HashAlgorithm SHA1 = new HashAlgorithm("sha1", Hashing.sha1());

  public static final HashAlgorithm SHA256 = new HashAlgorithm("sha256", Hashing.sha256());

  private final String name;

  private final HashFunction function;

  private HashAlgorithm(final String name, final HashFunction function) {
    this.name = name;
    this.function = function;
  }

  public String name() {
    return name;
  }

  public HashFunction function() {
    return function;
  }
}
