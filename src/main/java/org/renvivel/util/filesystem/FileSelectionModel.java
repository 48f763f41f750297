package org.renvivel.util.filesystem;

import java.util.Vector;

/**
 * Determines which files get considered.
 */
public interface FileSelectionModel {

  /**
   * Returns the paths of the selected files.
   *
   * @return the paths of the selected files
   */
  Vector<String> getFileList();
}
