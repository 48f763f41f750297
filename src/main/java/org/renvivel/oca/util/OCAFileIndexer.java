package org.renvivel.oca.util;

import java.util.HashMap;
import java.util.Map;

import org.renvivel.oca.fits.KeywordNotFoundException;
import org.renvivel.oca.fits.OCAFile;
import org.renvivel.oca.fits.UndefinedValueException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes files by the values of some keywords, one OCAFileIndex per keyword.
 */
public class OCAFileIndexer {

  private static final Logger LOGGER = LoggerFactory.getLogger(OCAFileIndexer.class);

  private Map<String, OCAFileIndex> indexes = new HashMap<>();

  /**
   * Adds the files to the index of each keyword; a file without a value for a keyword stays out of
   * that keyword's index.
   */
  public void index(OCAFile[] files, String[] keywordNames) {
    for (String keyword : keywordNames) {
      // Indexing again by a keyword adds to its existing index instead of replacing it.
      OCAFileIndex index = indexes.computeIfAbsent(keyword, k -> new OCAFileIndex());
      for (OCAFile file : files) {
        try {
          // A file without this keyword is only logged at debug level and still goes into the
          // other keywords' indexes.
          index.add(file.getKeywordValue(keyword), file);
        } catch (KeywordNotFoundException | UndefinedValueException e) {
          LOGGER.debug("File " + file.getFilenameInSafeMode() + " not indexed by " + keyword);
        }
      }
    }
  }

  /**
   * @return the index of the keyword, or null when it is not indexed
   */
  public OCAFileIndex getIndexByKey(String keyword) {
    return indexes.get(keyword);
  }
}
