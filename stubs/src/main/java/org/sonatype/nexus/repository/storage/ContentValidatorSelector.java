/*
 * Stand-in for Nexus Repository Manager's ContentValidatorSelector: the content validator of a repository.
 */
package org.sonatype.nexus.repository.storage;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.mime.ContentValidator;

public class ContentValidatorSelector
{
  private final ContentValidator contentValidator;

  public ContentValidatorSelector(final ContentValidator contentValidator) {
    this.contentValidator = contentValidator;
  }

  public ContentValidator validator(final Repository repository) {
    // The repository is ignored; Nexus picks per format.
    return contentValidator;
  }
}
