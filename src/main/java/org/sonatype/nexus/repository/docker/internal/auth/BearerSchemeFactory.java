/*
 * Creates a new BearerScheme on every call, so each exchange gets its own parsed challenge and
 * complete flag.
 */
package org.sonatype.nexus.repository.docker.internal.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.protocol.HttpContext;

/**
 * Bearer auth scheme provider.
 */
public class BearerSchemeFactory
    implements AuthSchemeProvider
{
  @Override
  public AuthScheme create(HttpContext httpContext) {
    return new BearerScheme();
  }

}
