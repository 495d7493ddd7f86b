/*
 * Stand-in for Nexus Repository Manager's content AssetBlob: the blob an asset holds, with its type and checksums.
 */
package org.sonatype.nexus.repository.content;

import java.util.Map;

import org.sonatype.nexus.blobstore.api.BlobRef;

public interface AssetBlob
{
  BlobRef blobRef();

  String contentType();

  Map<String, String> checksums();
}
