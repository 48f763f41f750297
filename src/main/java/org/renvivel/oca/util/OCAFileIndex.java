package org.renvivel.oca.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renvivel.oca.fits.OCAFile;

/**
 * The files of one index keyword, listed by the keyword's value.
 */
public class OCAFileIndex {

  private Map<String, List<OCAFile>> filesByValue = new HashMap<>();

  /**
   * Package-private; filled by OCAFileIndexer.
   */
  void add(String value, OCAFile file) {
    // A value seen again appends to its list, so a file indexed twice appears twice.
    filesByValue.computeIfAbsent(value, v -> new ArrayList<>()).add(file);
  }

  /**
   * @param value a value of the index keyword
   * @return the files with that value, in the order they were indexed, or null when there are none
   */
  public List<OCAFile> getFilesListForKey(String value) {
    return filesByValue.get(value);
  }
}
