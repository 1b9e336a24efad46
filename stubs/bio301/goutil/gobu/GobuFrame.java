// Stand-in for the host program's main window; not the real one. It shows the GO tree twice, side
// by side, and offers the plug-in in its Plugins menu.
package bio301.goutil.gobu;

import bio301.goutil.gobu.plugin.GobuPlugin01Adapter;
import bio301.goutil.gobu.plugins.special.graphviz.DrawFocusTreePlugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;

public class GobuFrame
    extends JFrame
{
    public GoTree goTree;
    public JTree jTreeLeft;
    public JTree jTreeRight;
    private JMenu pluginMenu = new JMenu("Plugins");

    public GobuFrame(GoTree goTree)
    {
        super("GO browser (host stand-in)");
        this.goTree = goTree;
        jTreeLeft = new JTree(goTree.getTreeRoot());
        jTreeRight = new JTree(goTree.getTreeRoot());
        getContentPane().add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                new JScrollPane(jTreeLeft), new JScrollPane(jTreeRight)));
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(pluginMenu);
        setJMenuBar(menuBar);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(800, 600);
    }

    public void addPlugin(final GobuPlugin01Adapter plugin)
    {
        plugin.setGobuFrame(this);
        JMenuItem item = new JMenuItem(plugin.getMenuName());
        item.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e){
                plugin.menuLaunch();
            }
        });
        pluginMenu.add(item);
    }

    /** Starts the host with the GO file named by args[0]. */
    public static void main(String[] args) throws IOException
    {
        GobuFrame frame = new GobuFrame(new GoTree(args[0]));
        new File(GlobalSetting.currentDir, GlobalSetting.pluginDir).mkdirs();
        frame.addPlugin(new DrawFocusTreePlugin());
        frame.setVisible(true);
    }
}
