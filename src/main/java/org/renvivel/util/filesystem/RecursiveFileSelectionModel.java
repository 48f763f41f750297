package org.renvivel.util.filesystem;

import java.io.File;
import java.util.Collections;
import java.util.Vector;

/**
 * Selects every file below a root directory, sorted by path.
 */
public class RecursiveFileSelectionModel implements FileSelectionModel {

  /** the root directory */
  private final String root;

  /**
   * Creates a new instance.
   *
   * @param root the directory to traverse
   */
  public RecursiveFileSelectionModel(String root) {
    this.root = root;
  }

  @Override
  public Vector<String> getFileList() {
    Vector<String> fileList = new Vector<String>();
    collect(new File(root), fileList);
    // One sort over the whole list, so files of different directories interleave by path string.
    Collections.sort(fileList);
    return fileList;
  }

  private void collect(File directory, Vector<String> fileList) {
    File[] children = directory.listFiles();
    // Null for a missing or unreadable directory, or for a root that is a file; the result is then
    // empty.
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        collect(child, fileList);
      } else if (child.isFile()) {
        fileList.add(child.getPath());
      }
    }
  }
}
