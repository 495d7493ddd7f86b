/*
 * Stand-in for Nexus Repository Manager's Format: a repository format, such as "docker".
 */
package org.sonatype.nexus.repository;

public class Format
{
  private final String value;

  public Format(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
