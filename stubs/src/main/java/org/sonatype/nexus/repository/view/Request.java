/*
 * Stand-in for Nexus Repository Manager's view Request: its query parameters and headers.
 */
package org.sonatype.nexus.repository.view;

public class Request
{
  private final Parameters parameters;

  private final Headers headers;

  public Request(final Parameters parameters, final Headers headers) {
    this.parameters = parameters;
    this.headers = headers;
  }

  public Parameters getParameters() {
    return parameters;
  }

  public Headers getHeaders() {
    return headers;
  }
}
