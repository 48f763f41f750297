package org.renvivel.util.filesystem;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Selects the given files as they are and the files directly inside the given directories,
 * sorted by name.
 */
public class DirectoryFileSelectionModel implements FileSelectionModel {

  /** the files and directories to consider */
  private final String[] filesAndDirectories;

  /**
   * Creates a new instance.
   *
   * @param directory the directory whose files get selected
   */
  public DirectoryFileSelectionModel(String directory) {
    this(new String[] {directory});
  }

  /**
   * Creates a new instance.
   *
   * @param filesAndDirectories the files and directories to consider
   */
  public DirectoryFileSelectionModel(String[] filesAndDirectories) {
    this.filesAndDirectories = filesAndDirectories;
  }

  @Override
  public Vector<String> getFileList() {
    Vector<String> fileList = new Vector<String>();
    for (String name : filesAndDirectories) {
      File file = new File(name);
      if (file.isDirectory()) {
        // Takes only regular files directly inside; subdirectories are not descended into.
        File[] children = file.listFiles(File::isFile);
        // listFiles gives null when the directory cannot be read, and nothing is added then.
        if (children != null) {
          // File order is by path name, which is case-sensitive on some systems.
          Arrays.sort(children);
          for (File child : children) {
            fileList.add(child.getPath());
          }
        }
      } else {
        // A name that is not a directory is kept even when no such file exists.
        fileList.add(name);
      }
    }
    return fileList;
  }
}
