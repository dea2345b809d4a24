/*
 * Accepts a name only when it denotes an existing directory inside the given directory.
 */
package zenbelia.util;

import java.io.File;
import java.io.FilenameFilter;

public class DirectoryFilter implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    if (new File(dir, name).isDirectory())
      return true;
    else
      return false;
  }
}
