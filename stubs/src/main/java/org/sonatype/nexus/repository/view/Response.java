/*
 * Stand-in for Nexus Repository Manager's view Response: a status code and a payload.
 */
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

public class Response
{
  private final int status;

  private final Payload payload;

  public Response(final int status, @Nullable final Payload payload) {
    this.status = status;
    this.payload = payload;
  }

  public int getStatus() {
    return status;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }
}
