/*
 * Stand-in for Nexus Repository Manager's Type: a repository type, such as "hosted".
 */
package org.sonatype.nexus.repository;

public class Type
{
  private final String value;

  public Type(final String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
}
