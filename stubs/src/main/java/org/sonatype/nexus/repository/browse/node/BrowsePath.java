/*
 * Stand-in for Nexus Repository Manager's BrowsePath: a node's display name and request path in the browse tree.
 */
package org.sonatype.nexus.repository.browse.node;

public class BrowsePath
{
  private String displayName;

  private String requestPath;

  public BrowsePath(final String displayName, final String requestPath) {
    this.displayName = displayName;
    this.requestPath = requestPath;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(final String displayName) {
    this.displayName = displayName;
  }

  public String getRequestPath() {
    return requestPath;
  }

  public void setRequestPath(final String requestPath) {
    this.requestPath = requestPath;
  }
}
