/*
 * Tests the v1 search handler over a hosted repository holding four tagged v2 images, three of
 * them under library/. The search helper builds a request with a Host header, calls
 * V1Handlers.search, checks for status 200 and flattens num_results, num_pages, page, page_size
 * and the result names into one string for comparison.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.Test;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.docker.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.TestHost;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static org.junit.Assert.assertEquals;
import static org.sonatype.nexus.repository.docker.internal.TestHost.MANIFEST_V2;
import static org.sonatype.nexus.repository.docker.internal.TestHost.bytes;
import static org.sonatype.nexus.repository.docker.internal.TestHost.push;

public class V1HandlersTest
{
  private final TestHost host = new TestHost();

  private Repository repository;

  private String search(Parameters parameters) throws Exception {
    // The Host header value becomes the prefix of each result name, as in reg:5000/library/a:1.
    Response response = new V1Handlers(host.searchService)
        .search(new Context(repository, new Request(parameters, new Headers().set("Host", "reg:5000"))));
    assertEquals(200, response.getStatus());
    JsonNode json = new ObjectMapper().readTree(response.getPayload().openInputStream());
    // findValuesAsText collects every name field found under results.
    return json.get("num_results") + " " + json.get("num_pages") + " " + json.get("page") + " "
        + json.get("page_size") + " " + json.get("results").findValuesAsText("name");
  }

  @Test
  public void searchAnswersPageOfImagesInNameOrder() throws Exception {
    repository = host.hosted("hosted");
    DockerHostedFacet registry = repository.facet(DockerHostedFacet.class);
    // Images go in out of name order, so the sorted answer shows the handler does the ordering.
    for (String image : new String[]{"library/b:2", "other/x:1", "library/c:3", "library/a:1"}) {
      String name = image.split(":")[0];
      // Each image gets its own layer blob made from the image string, so no two manifests share a
      // digest.
      byte[] manifest = TestHost.imageManifest(push(registry, name, bytes("{}")), push(registry, name, bytes(image)));
      registry.putManifestByTag(name, image.split(":")[1], new BytesPayload(manifest, MANIFEST_V2), true);
    }
    Parameters parameters = new Parameters().set("q", "library").set("n", "2");
    // q=library matches 3 images; with n=2 that is 2 pages, and page 1 holds a and b.
    assertEquals("3 2 1 2 [reg:5000/library/a:1, reg:5000/library/b:2]", search(parameters));
    // Page 9 lies past the 2 pages, and the answer is page 2 with the one remaining image, c.
    assertEquals("3 2 2 2 [reg:5000/library/c:3]", search(parameters.set("page", "9")));
    // With no query and no size the result is empty, with a page size of 25 and page and page
    // count both 0.
    assertEquals("0 0 0 25 []", search(new Parameters()));
  }
}
