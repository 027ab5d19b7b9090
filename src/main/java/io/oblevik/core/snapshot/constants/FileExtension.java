/*
 * String constants for snapshot file extensions, each stored with its leading dot, plus a helper
 * that strips that dot. The class holds only static members.
 */
package io.oblevik.core.snapshot.constants;

import org.apache.commons.lang3.StringUtils;

public final class FileExtension {

  public static final String CSV = ".csv";
  public static final String JSON = ".json";
  public static final String DEF = ".def";
  public static final String INFO = ".info";
  public static final String VER = ".ver";
  public static final String XML = ".xml";
  public static final String MAT = ".mat";
  public static final String AIDEF = ".aidef";
  public static final String AI = ".ai";

  /**
   * Throws so the class cannot be instantiated, even through reflection.
   */
  private FileExtension() {
    throw new UnsupportedOperationException();
  }

  /**
   * Removes just one leading dot: ".csv" gives "csv", "..x" gives ".x", "csv" stays "csv", and
   * null or "" is returned unchanged.
   */
  public static String getExtensionWithoutSeparator(String extension) {
    if(!StringUtils.isEmpty(extension) && extension.charAt(0) == '.'){
      return extension.substring(1);
    }
    return extension;
  }
}
