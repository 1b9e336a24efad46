// Stand-in for the host program's GlobalSetting; not the real one. Only the folders the plug-in reads.
package bio301.goutil.gobu;

public class GlobalSetting
{
    /** The working folder. */
    public static String currentDir = System.getProperty("user.dir");
    /** The plug-in folder under currentDir, where GraphvizPlugin.ini is kept. */
    public static String pluginDir = "plugins";
    /** The folder under currentDir where the dot chooser opens. */
    public static String userDir = "";
}
