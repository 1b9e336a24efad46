// Stand-in for the maker's utility library; not the real one.
package bio301.fileutil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class FileUtilMisc
{
    /** Accepts folders and names ending in "." and the extension. */
    public static FileFilter simpleFileFilter(final String extension, final String description)
    {
        return new FileFilter(){
            public boolean accept(File f){
                return f.isDirectory() || f.getName().endsWith("." + extension);
            }
            public String getDescription(){
                return description;
            }
        };
    }
}
