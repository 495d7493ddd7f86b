/*
 * Stand-in for Nexus Repository Manager's RepositoryTaskSupport: runs the task on each repository its
 * "repositoryName" property names (a comma list, or "*" for all) that it applies to.
 */
package org.sonatype.nexus.repository;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

public abstract class RepositoryTaskSupport
    extends TaskSupport
{
  public static final String REPOSITORY_NAME_FIELD_ID = "repositoryName";

  private RepositoryManager repositoryManager;

  @Inject
  public void setRepositoryManager(final RepositoryManager repositoryManager) {
    this.repositoryManager = repositoryManager;
  }

  @Override
  protected Object execute() throws Exception {
    checkState(repositoryManager != null, "No repository manager");
    String names = getConfiguration().getString(REPOSITORY_NAME_FIELD_ID);
    checkArgument(names != null, "Missing %s", REPOSITORY_NAME_FIELD_ID);
    List<Repository> repositories = new ArrayList<>();
    if ("*".equals(names)) {
      repositoryManager.browse().forEach(repositories::add);
    }
    else {
      for (String name : names.split(",")) {
        Repository repository = repositoryManager.get(name.trim());
        checkArgument(repository != null, "Missing repository %s", name);
        repositories.add(repository);
      }
    }
    for (Repository repository : repositories) {
      if (!isCanceled() && appliesTo(repository)) {
        execute(repository);
      }
    }
    return null;
  }

  protected abstract void execute(Repository repository);

  protected abstract boolean appliesTo(Repository repository);
}
