/*
 * Credentials with no principal or password that yield a single token, which TokenScheme requires.
 */
package org.sonatype.nexus.repository.docker.internal.auth;

import java.security.Principal;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;

/**
 * Docker token credentials
 */
public abstract class TokenCredentials
    implements Credentials
{
  public abstract String getToken() throws AuthenticationException;

  @Override
  public Principal getUserPrincipal() {
    return null;
  }

  @Override
  public String getPassword() {
    return null;
  }

}
