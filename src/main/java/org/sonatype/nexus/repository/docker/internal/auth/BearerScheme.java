/*
 * Implements the HttpClient Bearer scheme. processChallenge parses the challenge parameters
 * through RFC2617Scheme and marks the scheme complete. authenticate then reads realm, service and
 * scope from those parameters, asks BearerCredentials for a token and returns an Authorization
 * header carrying it. The scheme holds only the parsed parameters and the complete flag, so a
 * challenge must be processed before authenticate can find realm.
 */
package org.sonatype.nexus.repository.docker.internal.auth;

import com.google.common.base.Preconditions;

import java.util.Optional;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BufferedHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.CharArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Docker Bearer authentication scheme.
 */
public class BearerScheme
    extends RFC2617Scheme
{
  private static final Logger log = LoggerFactory.getLogger(BearerScheme.class);

  /**
   * Matched by exact string in DockerAuthHttpClientContext's registry and used as the scheme of
   * its Bearer AuthScope.
   */
  public static final String SCHEME_NAME = "Bearer";

  private boolean complete = false;

  public BearerScheme() {
    super(Consts.ASCII);
  }

  @Override
  public String getSchemeName() {
    return SCHEME_NAME;
  }

  /**
   * Processes the Bearer challenge.
   */
  @Override
  public void processChallenge(final Header header) throws MalformedChallengeException {
    // The superclass parses realm, service and scope for later getParameter calls; a malformed
    // header throws before complete is set.
    super.processChallenge(header);
    this.complete = true;
  }

  @Override
  public boolean isComplete() {
    return this.complete;
  }

  @Override
  public boolean isConnectionBased() {
    return false;
  }

  /**
   * Produces a Bearer authorization header based on the given authentication credentials.
   *
   * @param credentials The set of credentials to be used for authentication
   * @param request     The request being authenticated
   */
  @Override
  public Header authenticate(final Credentials credentials, final HttpRequest request, final HttpContext context)
      throws AuthenticationException
  {
    Preconditions.checkNotNull(credentials);
    // Only BearerCredentials can build a token from realm, service and scope; any other type fails
    // with IllegalArgumentException.
    Preconditions.checkArgument(credentials instanceof BearerCredentials);
    try {
      // A missing realm throws AuthenticationException, while service and scope fall back to an
      // empty string.
      final String realm = requireParameter("realm");
      final String service = optionalParameter("service");
      final String scope = optionalParameter("scope");
      String token = ((BearerCredentials) credentials).getToken(realm, service, scope);
      // A capacity of 22 covers "Authorization" (13) plus ": Bearer " (9); the buffer grows for
      // the token if needed.
      final CharArrayBuffer buffer = new CharArrayBuffer(16 + 6 + token.length());
      buffer.append(AUTH.WWW_AUTH_RESP);
      buffer.append(": Bearer ");
      buffer.append(token);
      return new BufferedHeader(buffer);
    }
    catch (AuthenticationException e) {
      // The stack trace is attached only when trace logging is on; rethrowing lets HttpClient see
      // the failure.
      log.warn("Failed to retrieve docker bearer token", log.isTraceEnabled() ? e : null);
      throw e;
    }
  }

  private String optionalParameter(final String name) {
    return Optional.ofNullable(getParameter(name)).orElse("");
  }

  private String requireParameter(final String name) throws AuthenticationException {
    String param = getParameter(name);
    if (param == null) {
      throw new AuthenticationException("Could not retrieve token due to missing parameter: " + name);
    }
    return param;
  }

  @Deprecated
  @Override
  public Header authenticate(final Credentials credentials, final HttpRequest request)
      throws AuthenticationException
  {
    // Legacy entry point that delegates with a fresh empty context.
    return authenticate(credentials, request, new BasicHttpContext());
  }

  @Override
  public String toString() {
    return "BEARER [complete=" + complete + "]";
  }
}
