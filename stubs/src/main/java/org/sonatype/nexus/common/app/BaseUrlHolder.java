/*
 * Stand-in for Nexus Repository Manager's BaseUrlHolder: the base URL of the request being served, per thread.
 */
package org.sonatype.nexus.common.app;

public final class BaseUrlHolder
{
  private static final ThreadLocal<String> baseUrl = new ThreadLocal<>();

  private BaseUrlHolder() {
  }

  public static void set(final String url) {
    baseUrl.set(url);
  }

  public static String get() {
    return baseUrl.get();
  }

  public static boolean isSet() {
    return baseUrl.get() != null;
  }
}
