/*
 * Credentials with no principal or password whose subclasses produce a token from the challenge's
 * realm, service and scope. BearerScheme requires this type.
 */
package org.sonatype.nexus.repository.docker.internal.auth;

import java.security.Principal;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;

/**
 * Docker Bearer credentials
 */
public abstract class BearerCredentials
        implements Credentials
{
  public abstract String getToken(String realm, String service, String scope) throws AuthenticationException;

  @Override
  public Principal getUserPrincipal() {
    return null;
  }

  @Override
  public String getPassword() {
    return null;
  }

}
