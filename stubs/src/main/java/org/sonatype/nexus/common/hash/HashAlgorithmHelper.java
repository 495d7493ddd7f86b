/*
 * Stand-in for Nexus Repository Manager's HashAlgorithmHelper: the checksums of a file on this machine.
 */
package org.sonatype.nexus.common.hash;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import com.google.common.hash.HashCode;

public class HashAlgorithmHelper
{
  public Map<HashAlgorithm, HashCode> calculateChecksums(final File file, final Iterable<HashAlgorithm> algorithms)
      throws IOException
  {
    try (InputStream input = Files.newInputStream(file.toPath())) {
      return Hashes.hash(algorithms, input);
    }
  }
}
