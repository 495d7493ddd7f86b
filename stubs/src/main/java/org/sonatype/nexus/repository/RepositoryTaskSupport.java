/*
 * Stand-in for Nexus Repository Manager's RepositoryTaskSupport: runs the task on each repository its
 * "repositoryName" property names (a comma list) that it applies to.
 */
package org.sonatype.nexus.repository;

import javax.inject.Inject;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

public abstract class RepositoryTaskSupport
    extends TaskSupport
{
  private static final String REPOSITORY_NAME_FIELD_ID = "repositoryName";

  private RepositoryManager repositoryManager;

  @Inject
  public void setRepositoryManager(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Override
  protected Object execute() throws Exception {
    // Unlike the real class, "*" does not mean every repository here.
    for (String name : getConfiguration().getString(REPOSITORY_NAME_FIELD_ID).split(",")) {
      Repository repository = repositoryManager.get(name);
      if (!isCanceled() && appliesTo(repository)) {
        execute(repository);
      }
    }
    return null;
  }

  protected abstract void execute(Repository repository);

  protected abstract boolean appliesTo(Repository repository);
}
