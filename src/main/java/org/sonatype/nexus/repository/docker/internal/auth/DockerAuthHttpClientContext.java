/*
 * Teaches HttpClient two Docker schemes, Token and Bearer, for one registry host. The overridden
 * getters supply what HttpClient asks the context for during a challenge. The first is a
 * credentials provider that holds callback credentials for both scopes. The second is a scheme
 * registry that maps the two names to their factories before falling back to the default one. The
 * third is a request config that prefers them over NTLM, Digest and Basic. Subclasses supply the
 * actual tokens through retrieveToken and retrieveBearerToken, which run only when a scheme builds
 * its header.
 */
package org.sonatype.nexus.repository.docker.internal.auth;

import com.google.common.collect.Lists;

import java.net.URI;
import java.util.ArrayList;

import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Lookup;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.protocol.BasicHttpContext;

/**
 * HttpClient context for docker authentication (token).
 */
public abstract class DockerAuthHttpClientContext
    extends HttpClientContext
{
  private static final TokenSchemeFactory tokenSchemeFactory = new TokenSchemeFactory();

  private static final BearerSchemeFactory bearerSchemeFactory = new BearerSchemeFactory();

  private final AuthScope tokenAuthScope;

  private final AuthScope bearerAuthScope;

  private RequestConfig requestConfig;

  private Lookup<AuthSchemeProvider> authSchemeRegistry;

  /**
   * The fresh BasicHttpContext gives this context its own attribute store instead of sharing one.
   */
  public DockerAuthHttpClientContext(final URI uri) {
    super(new BasicHttpContext());
    // Both scopes match any realm on the URI's host and port; the scheme name keeps Token and
    // Bearer credentials apart.
    this.tokenAuthScope = new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM, TokenScheme.SCHEME_NAME);
    this.bearerAuthScope = new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM, BearerScheme.SCHEME_NAME);
  }

  @Override
  public CredentialsProvider getCredentialsProvider() {
    // The provider is reused once stored. Each call re-registers both scoped credentials and
    // replaces whatever was set for those scopes.
    CredentialsProvider credentialsProvider = super.getCredentialsProvider();
    if (credentialsProvider == null) {
      credentialsProvider = new BasicCredentialsProvider();
      setCredentialsProvider(credentialsProvider);
    }
    // note we override any other credentials here as we need to use our custom token scheme
    credentialsProvider.setCredentials(tokenAuthScope, new TokenCredentials()
    {
      @Override
      public String getToken() throws AuthenticationException {
        // Evaluated each time TokenScheme builds a header, not at registration, so the subclass
        // fetches a current token.
        return DockerAuthHttpClientContext.this.retrieveToken();
      }
    });
    credentialsProvider.setCredentials(bearerAuthScope, new BearerCredentials()
    {
      @Override
      public String getToken(String realm, String service, String scope) throws AuthenticationException {
        // realm, service and scope come from the server's Bearer challenge as parsed by
        // BearerScheme.
        return DockerAuthHttpClientContext.this.retrieveBearerToken(realm, service, scope);
      }
    });

    return credentialsProvider;
  }

  @Override
  public Lookup<AuthSchemeProvider> getAuthSchemeRegistry() {
    // Built once and cached. The default registry is captured on that first call.
    if (this.authSchemeRegistry == null) {
      final Lookup<AuthSchemeProvider> defaultAuthSchemeRegistry = super.getAuthSchemeRegistry();
      // Names are compared case-sensitively, so they must match the spellings in the preferred
      // scheme list below.
      this.authSchemeRegistry = name -> {
        if (TokenScheme.SCHEME_NAME.equals(name)) {
          return tokenSchemeFactory;
        }
        else if (BearerScheme.SCHEME_NAME.equals(name)) {
          return bearerSchemeFactory;
        }
        return defaultAuthSchemeRegistry.lookup(name);
      };
    }

    return this.authSchemeRegistry;
  }

  @Override
  public RequestConfig getRequestConfig() {
    if (this.requestConfig == null) {
      RequestConfig defaultRequestConfig = super.getRequestConfig();
      // The order sets preference when a server offers several schemes: Token first, then Bearer,
      // then the standard ones.
      ArrayList<String> authSchemes =
          Lists.newArrayList(TokenScheme.SCHEME_NAME, BearerScheme.SCHEME_NAME, "NTLM", "Digest", "Basic");
      this.requestConfig = RequestConfig.copy(defaultRequestConfig)
          .setTargetPreferredAuthSchemes(authSchemes)
          .build();
    }

    return this.requestConfig;
  }

  /**
   * Called for every Token header; a thrown AuthenticationException is logged by TokenScheme and
   * rethrown.
   */
  protected abstract String retrieveToken() throws AuthenticationException;

  protected abstract String retrieveBearerToken(String realm, String service, String scope) throws AuthenticationException;
}
