/*
 * Holds a content digest as an algorithm and a hex string, compared by both parts and printed as
 * algorithm:hex.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.docker.internal.V2Exception.DigestInvalid;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A Docker content digest, "algorithm:hex".
 */
public class DockerDigest
{
  /**
   * Only sha256 with exactly 64 lowercase hex digits matches; an uppercase digit or a shorter
   * value is refused.
   */
  private static final Pattern SHA256_DIGEST = Pattern.compile("(sha256):([a-f0-9]{64})");

  private final String algorithm;

  private final String hex;

  /**
   * The constructor checks only for null, so a digest built here, for example from a computed
   * hash, can carry any algorithm name.
   */
  public DockerDigest(final String algorithm, final String hex) {
    this.algorithm = checkNotNull(algorithm);
    this.hex = checkNotNull(hex);
  }

  /**
   * Parses a sha256 digest, refusing anything else with {@link DigestInvalid}.
   */
  public static DockerDigest parse(@Nullable final String digest) {
    // String.valueOf turns a null digest into the text null, which fails the match, so null ends
    // as DigestInvalid rather than NullPointerException.
    Matcher matcher = SHA256_DIGEST.matcher(String.valueOf(digest));
    if (!matcher.matches()) {
      throw new DigestInvalid("Invalid digest: " + digest);
    }
    return new DockerDigest(matcher.group(1), matcher.group(2));
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String getHex() {
    return hex;
  }

  @Override
  public boolean equals(final Object o) {
    if (!(o instanceof DockerDigest)) {
      return false;
    }
    DockerDigest that = (DockerDigest) o;
    return algorithm.equals(that.algorithm) && hex.equals(that.hex);
  }

  @Override
  public int hashCode() {
    return Objects.hash(algorithm, hex);
  }

  @Override
  public String toString() {
    return algorithm + ":" + hex;
  }
}
