/*
 * Tests the Graphviz focus-tree plug-in by driving the host window and its Swing dialogs the way a
 * user would. startHost opens the host on a sample GO file with the working folder set to a
 * temporary folder, then starts a background thread that answers every modal dialog. Each test
 * selects tree paths, clicks the plug-in's menu item and then checks the recorded dialog messages,
 * the ini file that holds the dot path, and the "Focus Tree" window. The last two tests call the
 * plug-in's static text helpers directly.
 */
package bio301.goutil.gobu.plugins.special.graphviz;

import static org.junit.Assert.*;

import bio301.goutil.gobu.GlobalSetting;
import bio301.goutil.gobu.GoNode;
import bio301.goutil.gobu.GobuFrame;
import bio301.goutil.gobu.GobuTreeUtility;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class DrawFocusTreePluginTest
{
    /**
     * Path strings are the GO ids from the tree root down, each after a "/", as GobuTreeUtility
     * resolves them in the right tree.
     */
    static final String ROOT = "/zeroGO";
    static final String CYTOPLASM = "/zeroGO/GO:0005575/GO:0110165/GO:0005622/GO:0005737";
    static final String ORGANELLE = "/zeroGO/GO:0005575/GO:0110165/GO:0043226";
    /**
     * The display names expected in tooltips: index 4 is cytoplasm and index 0 is the top term,
     * which the double-click test uses.
     */
    static final String[] TERMS = {"Gene Ontology (GO:0003673)", "cellular_component (GO:0005575)",
        "cellular anatomical entity (GO:0110165)", "intracellular anatomical structure (GO:0005622)",
        "cytoplasm (GO:0005737)", "organelle (GO:0043226)"};

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Rule public Timeout timeout = Timeout.seconds(60);
    GobuFrame frame;
    File ini;
    /**
     * A Vector, so the dialog thread on the event queue and the test thread can both use the list;
     * each entry is the message of a message dialog.
     */
    final List<Object> messages = new Vector<Object>();
    final LinkedList<File> choices = new LinkedList<File>(); // files to choose in turn; none left: cancel
    final Thread answerer = new Thread(){
        // Answers each modal dialog as a person would: OK on a message, the next file in a chooser.
        public void run(){
            try{
                // The loop ends only by an exception, which is normally the InterruptedException
                // raised when closeAll interrupts the thread during a sleep.
                while(true){
                    for(final Window w : Window.getWindows())
                        if(w instanceof JDialog && w.isShowing()){
                            // invokeAndWait does not block here, because a modal dialog keeps
                            // pumping events while the plug-in's own invokeAndWait waits.
                            SwingUtilities.invokeAndWait(new Runnable(){ public void run(){ answer(w); } });
                            while(w.isShowing()) Thread.sleep(20);
                        }
                    Thread.sleep(50);
                }
            }catch(Exception e){}
        }
    };

    void answer(Window dialog)
    {
        JOptionPane pane = find(dialog, JOptionPane.class);
        if(pane != null){
            messages.add(pane.getMessage());
            // Clicks the first button found depth-first, which is OK on a message dialog.
            find(pane, JButton.class).doClick();
            return;
        }
        JFileChooser chooser = find(dialog, JFileChooser.class);
        // poll gives null once the queued files are used up, so the chooser is cancelled.
        File file = choices.poll();
        if(file == null){ chooser.cancelSelection(); return; }
        chooser.setSelectedFile(file);
        chooser.approveSelection();
    }

    /**
     * Searches depth-first in component order and returns the first match; a container that
     * matches is returned itself and is not searched further.
     */
    static <T> T find(Container c, Class<T> type)
    {
        for(Component k : c.getComponents()){
            T t = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container)k, type) : null;
            if(t != null) return t;
        }
        return null;
    }

    @Before
    public void startHost() throws Exception
    {
        // Must be set before main, which creates the plug-in folder under currentDir; the ini file
        // then sits inside the temporary folder.
        GlobalSetting.currentDir = tmp.getRoot().getPath();
        ini = new File(tmp.getRoot(), GlobalSetting.pluginDir + "/GraphvizPlugin.ini");
        GobuFrame.main(new String[]{"stubs/sample.obo"});
        // Only a showing frame counts, so frames disposed by earlier tests are skipped.
        for(Frame f : Frame.getFrames())
            if(f instanceof GobuFrame && f.isShowing()) frame = (GobuFrame)f;
        answerer.start();
    }

    @After
    public void closeAll() throws Exception
    {
        answerer.interrupt();
        // Disposing every window ends this test's frames and any Focus Tree, so the next startHost
        // and focusTree find only new ones.
        for(Window w : Window.getWindows()) w.dispose();
    }

    JMenuItem pluginItem()
    {
        // The Plugins menu is the only menu in the host, and this plug-in is its first item.
        return frame.getJMenuBar().getMenu(0).getItem(0);
    }

    /** Selects the paths in the right tree and chooses the plug-in's menu item. */
    void launch(final String... paths) throws Exception
    {
        // Runs on the event queue and returns only after the plug-in's dialogs are answered, so
        // tests can check results straight after it. With no paths, the selection is empty.
        SwingUtilities.invokeAndWait(new Runnable(){ public void run(){
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)frame.jTreeRight.getModel().getRoot();
            TreePath[] selection = new TreePath[paths.length];
            for(int i = 0; i < paths.length; i++)
                selection[i] = new TreePath(GobuTreeUtility.getNodeFromPathString(root, paths[i]).getPath());
            frame.jTreeRight.setSelectionPaths(selection);
            pluginItem().doClick();
        }});
    }

    JFrame focusTree()
    {
        for(Frame f : Frame.getFrames())
            if(f.isShowing() && f.getTitle().equals("Focus Tree")) return (JFrame)f;
        return null;
    }

    void setDot(String dot) throws Exception
    {
        ini.getParentFile().mkdirs();
        Files.write(ini.toPath(), dot.getBytes(StandardCharsets.UTF_8));
    }

    JLabel draw(String dot) throws Exception
    {
        setDot(dot);
        // Two paths that share their upper terms, so the drawing joins two branches.
        launch(CYTOPLASM, ORGANELLE);
        return find(focusTree().getContentPane(), JLabel.class);
    }

    /** Moves the mouse over a grid on the label; gives each tooltip seen with a point where it showed. */
    static Map<String, Point> tooltips(final JLabel label) throws Exception
    {
        final Map<String, Point> tips = new HashMap<String, Point>();
        SwingUtilities.invokeAndWait(new Runnable(){ public void run(){
            // A 4-pixel grid: for a 300 by 200 label this sends 75 × 50 = 3750 moves.
            for(int x = 0; x < label.getWidth(); x += 4)
                for(int y = 0; y < label.getHeight(); y += 4){
                    label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false));
                    // Keeps only the first point for each text; null stands for points that are
                    // not over any term.
                    if(!tips.containsKey(label.getToolTipText())) tips.put(label.getToolTipText(), new Point(x, y));
                }
        }});
        return tips;
    }

    /** Makes the Focus Tree window 200 pixels wider and higher, so the centred drawing moves by 100 each way. */
    void enlarge() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable(){ public void run(){
            JFrame f = focusTree();
            f.setSize(f.getWidth() + 200, f.getHeight() + 200);
            // validate lays out the label again before the next scan.
            f.validate();
        }});
    }

    static String tip(String term)
    {
        return "<html>" + term + "<br>Double click to goto";
    }

    @Test
    public void startShowsGoTreeTwiceAndPluginInMenu()
    {
        assertEquals("Draw Focus Tree Plugin", pluginItem().getText());
        assertTrue(frame.jTreeLeft.isShowing() && frame.jTreeRight.isShowing());
    }

    @Test
    public void setUpDotCancelsRefusesBadNameAndWritesGoodOne() throws Exception
    {
        // No queued file, so the first launch cancels the chooser after one message. The second
        // launch picks a file with a bad name, which adds a refusal.
        String firstTime = "Path of Graphviz tool \"dot.exe\" (or dot binary) needs to be set up at first time";
        launch(CYTOPLASM);
        choices.add(tmp.newFile("graphviz.txt"));
        launch(CYTOPLASM);
        assertEquals(Arrays.asList(firstTime, firstTime, "File name not valid; please use dot.exe or dot binary"), messages);
        assertFalse(ini.exists());
        assertNull(focusTree());

        // A dot path that does not exist gives a shorter message and a new chooser; the chosen
        // path is written to the ini file.
        setDot("/no/such/dot");
        messages.clear();
        choices.add(new File("/usr/bin/dot"));
        launch(CYTOPLASM);
        assertEquals(Arrays.asList("Path of Graphviz tool \"dot.exe\" (or dot binary) needs to be set up"), messages);
        assertEquals("/usr/bin/dot", new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8));
        assertNotNull(focusTree());
    }

    @Test
    public void drawsFocusTreeOnceThroughDotAndRemovesTemporaryFiles() throws Exception
    {
        // A spy named dot keeps the graph that the plug-in hands to the real dot.
        File spy = new File(tmp.newFolder("spy"), "dot");
        // The script copies its second argument, the graph file, to its own path plus ".txt", then
        // runs /usr/bin/dot with the same arguments.
        Files.write(spy.toPath(), "#!/bin/sh\ncp \"$2\" \"$0.txt\"\nexec /usr/bin/dot \"$@\"\n".getBytes(StandardCharsets.UTF_8));
        spy.setExecutable(true);
        setDot(spy.getPath());
        // Together, the empty selection and the root alone produce exactly one message and no
        // window.
        launch();
        launch(ROOT);
        assertEquals(Arrays.asList("Nothing to be shown."), messages);
        assertNull(focusTree());

        JLabel label = draw(spy.getPath());
        assertTrue(label.getWidth() > 0 && label.getHeight() > 0);
        // Relative names are checked in the JVM's working folder.
        assertFalse(new File("graph.dot").exists() || new File("tmp_graph").exists());
        String graph = new String(Files.readAllBytes(new File(spy.getPath() + ".txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(graph.contains("\"  \" -> \"   \"[color=red label=\" part_of\"]\n"));
        assertTrue(graph.contains("\n\"cytoplasm\\nGO:0005737\"[style=filled  color=red]\n\"organelle\\nGO:0043226\"[style=filled  color=red]\n"));
        assertTrue(graph.contains("\n\"intracellular anatomical structure\\nGO:0005622\" -> \"cytoplasm\\nGO:0005737\" [color=red]\n"));
        // Split gives two pieces only if the edge shared by both selected paths occurs exactly
        // once.
        assertEquals(2, graph.split("\n\"Gene Ontology\\\\nGO:0003673\" -> \"cellular_component\\\\nGO:0005575\"\n").length);
        assertFalse(graph.contains("GO Root"));
    }

    @Test
    public void tooltipNamesEachTermOfTheSelectedPaths() throws Exception
    {
        JLabel label = draw("/usr/bin/dot");
        Map<String, Point> tips = tooltips(label);
        assertTrue(tips.containsKey(null));
        for(String term : TERMS) assertTrue(term, tips.containsKey(tip(term)));
        // Six terms plus null: no other tooltip text appears.
        assertEquals(TERMS.length + 1, tips.size());
        // In an enlarged window each term keeps its tooltip where the centred drawing shows it.
        Point p = tips.get(tip(TERMS[4]));
        enlarge();
        // 100 is a multiple of the 4-pixel step, so the first grid point over the term moves by
        // exactly 100 in each direction.
        assertEquals(new Point(p.x + 100, p.y + 100), tooltips(label).get(tip(TERMS[4])));
    }

    @Test
    public void doubleClickSelectsTermInLeftTreeAndRootForUnknownId() throws Exception
    {
        final JLabel label = draw("/usr/bin/dot");
        Map<String, Point> tips = tooltips(label);
        List<String> selected = new ArrayList<String>();
        enlarge(); // the drawing, centred, moves by 100 each way
        for(final Point p : new Point[]{tips.get(tip(TERMS[4])), tips.get(tip(TERMS[0]))}){
            SwingUtilities.invokeAndWait(new Runnable(){ public void run(){
                // Click count 2 makes this a double click, at the term's point shifted by 100 for
                // the enlarged window.
                label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, p.x + 100, p.y + 100, 2, false));
            }});
            selected.add(((GoNode)((DefaultMutableTreeNode)frame.jTreeLeft.getLastSelectedPathComponent()).getUserObject()).getFirstGOID());
        }
        // Cytoplasm selects its own id; the top term is expected to select the host root, zeroGO.
        assertEquals(Arrays.asList("GO:0005737", "zeroGO"), selected);
    }

    @Test
    public void saveImageAddsJpgAndWritesTheDrawing() throws Exception
    {
        JLabel label = draw("/usr/bin/dot");
        final JMenuItem save = focusTree().getJMenuBar().getMenu(0).getItem(0);
        choices.add(new File(tmp.getRoot(), "focus"));
        // The save chooser takes "focus", and the plug-in is expected to add ".jpg" to it.
        SwingUtilities.invokeAndWait(new Runnable(){ public void run(){ save.doClick(); } });
        BufferedImage image = ImageIO.read(new File(tmp.getRoot(), "focus.jpg"));
        assertEquals(label.getWidth(), image.getWidth());
        assertEquals(label.getHeight(), image.getHeight());
        // A save that fails is reported and leaves the program running.
        choices.add(new File(tmp.getRoot(), "missing/focus"));
        SwingUtilities.invokeAndWait(new Runnable(){ public void run(){ save.doClick(); } });
        // messages was empty until now, so the first save raised no dialog; the folder "missing"
        // does not exist.
        assertEquals(Arrays.asList("IOException: Can't create an ImageOutputStream!"), messages);
        assertTrue(focusTree().isShowing());
    }

    @Test
    public void getLineFeedWrapsAt35Characters()
    {
        assertEquals("cytoplasm", DrawFocusTreePlugin.getLineFeed("cytoplasm"));
        // "cellular component organization or" has 34 characters, so the next word would pass 35
        // and starts a new line. Here "\\n" is a backslash and n, as dot writes it.
        assertEquals("cellular component organization or\\nbiogenesis",
                DrawFocusTreePlugin.getLineFeed("cellular component organization or biogenesis"));
        String word36 = "abcdefghijklmnopqrstuvwxyzabcdefghij";
        // A word of 36 characters gets a break before it and after it.
        assertEquals("\\n" + word36 + "\\nend", DrawFocusTreePlugin.getLineFeed(word36 + " end"));
    }

    @Test
    public void parseGraphvizPlainTextScalesSkipsLegendAndJoinsLines() throws Exception
    {
        File plain = tmp.newFile("g.plain");
        // The graph line gives scale 1, width 1 and height 2. The first node is named " " and is
        // left out; a backslash at the end of a line continues the label on the next line.
        Files.write(plain.toPath(), ("graph 1 2 1\n"
                + "node \" \" 0.5 0.5 0.2 0.2 \" \" solid none black lightgrey\n"
                + "node \"mito\\nchondrion\\nGO:0005739\" 1 0.25 0.5 0.4 \"mito\\\n"
                + "chondrion\\nGO:0005739\" filled box red red\n"
                + "edge \" \" \"  \" 4 0 0 0 0 0 0 0 0 is_a 0 0 solid black\nstop\n").getBytes(StandardCharsets.UTF_8));
        List nodes = DrawFocusTreePlugin.parseGraphvizPlainText(plain.getPath(), 100, 200);
        assertEquals(1, nodes.size());
        GraphvizNode node = (GraphvizNode)nodes.get(0);
        assertEquals("mitochondrion", node.text);
        assertEquals("GO:0005739", node.getGOID());
        // The size 0.5 by 0.4 becomes 50 by 40, a factor of 100.
        assertArrayEquals(new double[]{100, 75, 50, 40}, new double[]{node.x, node.y, node.width, node.height}, 1e-9);

        // A node line with too few fields must raise an exception with the parsing message.
        Files.write(plain.toPath(), "graph 1 2 1\nnode \"x\\nGO:0000001\" 1 2 3 \"x\"\n".getBytes(StandardCharsets.UTF_8));
        try{
            DrawFocusTreePlugin.parseGraphvizPlainText(plain.getPath(), 100, 200);
            fail();
        }catch(Exception e){
            assertTrue(e.getMessage().startsWith("Parsing exception"));
        }
    }
}
