/*
 * Checks that decodeToLoggable turns a dot-separated token into its decoded header and payload
 * joined by " + ", dropping the signature and passing undecodable parts or undotted input through
 * unchanged.
 */
package org.sonatype.nexus.repository.docker.internal.auth;

import java.util.Base64;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class DockerTokenDecoderTest
{
  private static String b64(String text) {
    // JWT segments use URL-safe base64 without padding, so the test encodes the same way.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes());
  }

  @Test
  public void decodesHeaderAndPayloadOnly() {
    String header = "{\"alg\":\"RS256\"}";
    assertEquals(header + " + not*base64", DockerTokenDecoder.decodeToLoggable(b64(header) + ".not*base64.sig"));
    assertEquals(" ", DockerTokenDecoder.decodeToLoggable(" "));
    String issuer = "{\"iss\":\"https://auth?\"}"; // base64url has '_' for the '?'
    assertEquals(header + " + " + issuer, DockerTokenDecoder.decodeToLoggable(b64(header) + "." + b64(issuer) + ".s"));
  }
}
