/*
 * Stand-in for Nexus Repository Manager's Strings2: null-safe string tests.
 */
package org.sonatype.nexus.common.text;

import javax.annotation.Nullable;

public final class Strings2
{
  private Strings2() {
  }

  public static boolean isEmpty(@Nullable final String value) {
    return value == null || value.isEmpty();
  }

  public static boolean isBlank(@Nullable final String value) {
    return value == null || value.isBlank();
  }
}
