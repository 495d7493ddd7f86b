/*
 * Stand-in for Nexus Repository Manager's HttpResponses: builds view responses.
 */
package org.sonatype.nexus.repository.http;

import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;

public final class HttpResponses
{
  private HttpResponses() {
  }

  public static Response ok(final Payload payload) {
    return new Response(200, payload);
  }
}
