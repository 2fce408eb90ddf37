/*
 * Extends the edge row registry with a map of the site that owns each row, so a row counts as
 * local when its local state is a primary copy, or when it has no state and no other site claims
 * it. Looking up an unknown, unclaimed row claims it for this site and creates a primary copy on
 * the spot. areClustered and cluster sort a writeset by owning site, treating unmapped rows as
 * belonging to this site.
 */
package ca.galdanex.speardb.server;

import ca.galdanex.speardb.types.LocalRowState;
import ca.galdanex.speardb.utils.Validator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class CoreState extends EdgeState {
  // site of each known row. If it doesn't contain the key, then the row is local
  private Map<String, String> rowLocations = new ConcurrentHashMap<>();

  public CoreState(String siteName) {
    super(siteName);
  }

  @Override
  public boolean areLocal(Set<String> writeset) {
    // Unlike the parent check, a row with no local state still passes here if no other site has
    // registered it.
    return writeset.stream().allMatch(canonicRowId -> {
      LocalRowState localRowState = localRows.get(canonicRowId);
      if (localRowState == null) {
        return !rowLocations.containsKey(canonicRowId);
      }
      return localRowState.primaryCopy;
    });
  }

  @Override
  protected LocalRowState getLocalRow(String canonicRowId) {
    assert Validator.validCanonicRowId(canonicRowId);

    LocalRowState localRowState = getLocalRowState(canonicRowId);
    if (localRowState == null) {
      if (rowLocations.containsKey(canonicRowId)) {
        return null; // the row is registered at another site
      }
      // Both maps use putIfAbsent, so when two callers claim the same row at once, the loser gets
      // back the winner's state and both return the same object.
      rowLocations.putIfAbsent(canonicRowId, siteName);
      LocalRowState add = LocalRowState.newPrimaryCopy();
      localRowState = localRows.putIfAbsent(canonicRowId, add);
      if (localRowState == null) {
        localRowState = add;
      }
    }
    return localRowState;
  }

  public String areClustered(Set<String> writeset) {
    assert writeset != null && !writeset.isEmpty() && !writeset.contains(null);

    // Returns the single site that owns every row, or null as soon as two rows differ; e.g. with
    // siteName Y, {a mapped to X, b unmapped} gives null, and all-unmapped gives Y.
    String result = null;
    for (String canonicRowId : writeset) {
      String site = rowLocations.get(canonicRowId);
      if (site == null) {
        site = siteName;
      }
      if (result == null) {
        result = site;
      } else if (!result.equals(site)) {
        return null;
      }
    }
    return result;
  }

  public Map<String, List<String>> cluster(Set<String> writeset) {
    assert writeset != null && !writeset.isEmpty() && !writeset.contains(null);
    return writeset.stream()
      .collect(Collectors.groupingBy(canonicRowId -> {
        String site = rowLocations.get(canonicRowId);
        return site == null ? siteName : site;
      }));
  }
}
