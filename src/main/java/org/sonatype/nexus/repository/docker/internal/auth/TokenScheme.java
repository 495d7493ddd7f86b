/*
 * Implements a Docker "Token" scheme for HttpClient. processChallenge parses the challenge through
 * RFC2617Scheme and marks the scheme complete. authenticate asks TokenCredentials for a token and
 * returns an Authorization header carrying it. Unlike BearerScheme, no challenge parameter feeds
 * the token request.
 */
package org.sonatype.nexus.repository.docker.internal.auth;

import com.google.common.base.Preconditions;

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
 * Docker Token authentication scheme.
 */
public class TokenScheme
    extends RFC2617Scheme
{
  private static final Logger log = LoggerFactory.getLogger(TokenScheme.class);

  /**
   * Matched by exact string in DockerAuthHttpClientContext's registry and used as the scheme of
   * its Token AuthScope.
   */
  public static final String SCHEME_NAME = "Token";

  private boolean complete = false;

  public TokenScheme() {
    super(Consts.ASCII);
  }

  @Override
  public String getSchemeName() {
    return SCHEME_NAME;
  }

  /**
   * Processes the Token challenge.
   */
  @Override
  public void processChallenge(final Header header) throws MalformedChallengeException {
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
   * Produces a Token authorization header based on the given authentication credentials.
   *
   * @param credentials The set of credentials to be used for authentication
   * @param request     The request being authenticated
   */
  @Override
  public Header authenticate(final Credentials credentials, final HttpRequest request, final HttpContext context)
      throws AuthenticationException
  {
    Preconditions.checkNotNull(credentials);
    // Any credential type other than TokenCredentials fails with IllegalArgumentException.
    Preconditions.checkArgument(credentials instanceof TokenCredentials);
    try {
      String token = ((TokenCredentials) credentials).getToken();
      // A capacity of 21 covers "Authorization" (13) plus ": Token " (8); the buffer grows for the
      // token.
      final CharArrayBuffer buffer = new CharArrayBuffer(16 + 5 + token.length());
      buffer.append(AUTH.WWW_AUTH_RESP);
      buffer.append(": Token ");
      buffer.append(token);
      return new BufferedHeader(buffer);

    }
    catch (AuthenticationException e) {
      // The full stack trace is always logged here, then rethrown so HttpClient sees the failure.
      log.warn("Failed to retrieve docker token", e);
      throw e;
    }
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
    return "TOKEN [complete=" + complete + "]";
  }
}
