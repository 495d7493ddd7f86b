/*
 * Creates a new TokenScheme on every call, so each exchange gets its own complete flag.
 */
package org.sonatype.nexus.repository.docker.internal.auth;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.protocol.HttpContext;

/**
 * Token auth scheme provider.
 */
public class TokenSchemeFactory
    implements AuthSchemeProvider
{
  @Override
  public AuthScheme create(HttpContext httpContext) {
    return new TokenScheme();
  }

}
