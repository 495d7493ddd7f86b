/*
 * Stand-in for Nexus Repository Manager's orient Bucket: the part of the component database a repository owns.
 */
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.common.entity.AbstractEntity;

public class Bucket
    extends AbstractEntity
{
  private final String repositoryName;

  public Bucket(final String repositoryName) {
    this.repositoryName = repositoryName;
  }

  public String getRepositoryName() {
    return repositoryName;
  }
}
