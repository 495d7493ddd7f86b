/*
 * Stand-in for Nexus Repository Manager's TokenParser: matches a path against a template of literal text and tokens,
 * {name} (one path segment) or {name:regex}.
 */
package org.sonatype.nexus.repository.view.matchers.token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

public class TokenParser
{
  private static final Pattern TOKEN = Pattern.compile("\\{(\\w+)(?::([^}]+))?}");

  private final List<String> names = new ArrayList<>();

  private final Pattern pattern;

  public TokenParser(final String template) {
    StringBuilder regex = new StringBuilder();
    Matcher token = TOKEN.matcher(template);
    int literal = 0;
    while (token.find()) {
      regex.append(Pattern.quote(template.substring(literal, token.start())))
          .append('(').append(token.group(2) == null ? "[^/]+" : token.group(2)).append(')');
      names.add(token.group(1));
      literal = token.end();
    }
    this.pattern = Pattern.compile(regex.append(Pattern.quote(template.substring(literal))).toString());
  }

  /**
   * The tokens' values in the path, or null when the path does not match.
   */
  @Nullable
  public Map<String, String> parse(final String path) {
    Matcher matcher = pattern.matcher(path);
    if (!matcher.matches()) {
      return null;
    }
    Map<String, String> tokens = new HashMap<>();
    for (int i = 0; i < names.size(); i++) {
      tokens.put(names.get(i), matcher.group(i + 1));
    }
    return tokens;
  }
}
