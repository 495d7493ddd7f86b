package org.sonatype.nexus.repository.docker.internal.auth;

import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.text.Strings2;

/**
 * Utility methods for decoding Docker Tokens
 */
public class DockerTokenDecoder
{
  private DockerTokenDecoder() {
    // no-op
  }

  /**
   * Decode a Docker token to a loggable form (Only the header and payload, separated by a + sign,
   * not the signature)
   *
   * @param token Docker token
   * @return A string of the decoded header and payload, or the original token if it is blank
   */
  public static String decodeToLoggable(final String token) {
    // Null or blank input is returned unchanged.
    if (Strings2.isBlank(token)) {
      return token;
    }

    // Only the first two dot-separated parts are decoded, so the signature never reaches the log;
    // a token without dots yields its single part.
    return Arrays.stream(token.split("\\."))
        .limit(2)
        .map(DockerTokenDecoder::decode)
        .map(String::new)
        .collect(Collectors.joining(" + "));
  }

  private static byte[] decode(final String part) {
    try {
      return Base64.getUrlDecoder().decode(part);
    }
    catch (IllegalArgumentException ignored) {
      // A part that is not URL-safe Base64 is shown as it stands.
      return part.getBytes();
    }
  }
}
