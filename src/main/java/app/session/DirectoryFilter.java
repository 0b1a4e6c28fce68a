/*
 * A file filter that accepts a path only when it names a directory.
 */
package app.session;

import java.io.File;
import java.io.FileFilter;

public final class DirectoryFilter implements FileFilter {

    public boolean accept(File keepDir) {
         return keepDir.isDirectory();
     }
 }
