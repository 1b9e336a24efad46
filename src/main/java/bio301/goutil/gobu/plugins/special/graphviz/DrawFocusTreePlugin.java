/*
 * Draws the GO paths selected in the right-hand tree as a Graphviz picture and shows it in a
 * window where double-clicking a box selects that term in the left tree. menuLaunch first gets the
 * dot executable path from GraphvizPlugin.ini in the plugin directory, asking the user with a file
 * chooser and saving the choice when the file is missing or the stored path is no longer a file.
 * It then turns each selected path into parent-to-child edge lines, writes graph.dot, and runs dot
 * to produce a GIF and a plain-text layout. parseGraphvizPlainText turns the layout into
 * GraphvizNode boxes scaled to image pixels, and the label's mouse listeners hit-test those boxes
 * for tooltips and for navigation through updateGobuGoTree. The static fields keep the temp-file
 * counter and the dot path across launches.
 */
package bio301.goutil.gobu.plugins.special.graphviz;

import bio301.dataproc.DefaultTokenPreprocessor;
import bio301.fileutil.FileUtilMisc;
import bio301.goutil.gobu.GlobalSetting;
import bio301.goutil.gobu.GoNode;
import bio301.goutil.gobu.GoTree;
import bio301.goutil.gobu.GobuTreeUtility;
import bio301.goutil.gobu.plugin.GobuPlugin01Adapter;
import bio301.graphics.GraphicsMisc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class DrawFocusTreePlugin
    extends GobuPlugin01Adapter
{
    /**
     * Numbers the temporary output files and goes up by one after each successful draw, so
     * launches write 0.gif, then 1.gif, and so on.
     */
    static int count = 0;
    /**
     * Shared by all instances; filled from, or written to, GraphvizPlugin.ini in menuLaunch.
     */
    static String GraphvizDotPath = null;
    private double x_ratio,y_ratio;

    public DrawFocusTreePlugin()
    {
        nameSetup();
    }

    /**
     * Looks up the goTree node for a GO id, then selects and scrolls to the node with the same
     * path in jTreeLeft's own model.
     */
    public void updateGobuGoTree( String goid ) {
    	DefaultMutableTreeNode node = null;
    	GoTree goTree = gobuFrame.goTree;
       	// The preprocessed id is wrapped as an Integer and used as the key into the tree's
       	// hashtable of GoNode sets.
       	DefaultTokenPreprocessor dtpproc
			= new DefaultTokenPreprocessor( ":", 2, false );
   		Set goSet = ( Set )goTree.getHashtable()
			.get( new Integer( dtpproc.preprocess( goid ) ) );
    	// When several GoNodes share the id, only the first one returned by the set's iterator is
    	// used; its host object is the tree node.
    	if( goSet != null )
    	{
    		Iterator iterator = goSet.iterator();
    		node = ( DefaultMutableTreeNode )( ( GoNode )
				iterator.next() ).getHostObject();
  		}
    	else
    	{
    		//for secondary GO id, just let it
    		//attach the GO root directly
        	node = goTree.getTreeRoot();
            //update jTreeLeft
            gobuFrame.jTreeLeft.setSelectionPath( new TreePath( node.getPath() ) );
            gobuFrame.jTreeLeft.scrollPathToVisible( new TreePath( node.getPath() ) );
            gobuFrame.setVisible( true );
    	}
		//update jTreeLeft
		node = GobuTreeUtility.getNodeFromPathString(
				( DefaultMutableTreeNode )gobuFrame.jTreeLeft.getModel()
					.getRoot(), GobuTreeUtility.getPathString( node ) );
        // The goTree node is mapped by its path string to the matching node in the left tree's
        // model, so the TreePath is built from that tree's nodes; on a null result the selection
        // stays unchanged.
        if(node != null){
            gobuFrame.jTreeLeft.setSelectionPath( new TreePath( node.getPath() ) );
            gobuFrame.jTreeLeft.scrollPathToVisible( new TreePath( node.getPath() ) );
            gobuFrame.setVisible( true );
        }
    }

    /**
     * Called from the constructor; sets the name under which the plugin appears in the menu.
     */
    protected void nameSetup()
    {
		menuName = "Draw Focus Tree Plugin";
		return;
    }

	public void menuLaunch()
	{
		// dot accepts several -T/-o pairs in one run, so one call writes both the GIF and the
		// plain layout.
		String option1 = "-Tgif";
		String option2 = "-o";
		String option3 = "-Tplain";
		String sep = File.separator;
		String GOid_parent = null;
		String GOid_child = null;
		String line = null;
		String childTerm = null;
		String CR = "\n";

		String currentDir = System.getProperty("user.dir");
		// With count 3 these become tmp_graph/3.gif and tmp_graph/3.plain under the working
		// directory.
		String picPath = currentDir+sep+"tmp_graph"+sep+count+".gif";
		String plainTextPath = currentDir+sep+"tmp_graph"+sep+count+".plain";
		// graph.dot is later written by relative name, which resolves against user.dir, so this
		// absolute path names the same file.
		String graphSourcePath = currentDir+sep+"graph.dot";
		Iterator iterator = null;

		// Both lists hold ready-made dot lines; contains checks keep out duplicates when selected
		// paths share ancestors.
		ArrayList edges = new ArrayList();
		ArrayList lastNodes = new ArrayList();


		// Null when nothing is selected, which leads to the "Nothing to be shown" message.
		TreePath[] treePath = gobuFrame.jTreeRight.getSelectionPaths();
		File dataFile = null;

        try{
            // The ini file's first line holds the dot path.
            File f = new File(GlobalSetting.currentDir+sep+GlobalSetting.pluginDir+sep+"GraphvizPlugin.ini");
            if(f.isFile())
            {
                FileReader fr = new FileReader(f.getPath());
                BufferedReader br = new BufferedReader(fr);
                GraphvizDotPath = br.readLine();
                br.close();
                File dotFile = new File(GraphvizDotPath);
                // A stale stored path makes the user pick dot again, and the ini file is
                // overwritten with the new choice.
                if(!dotFile.isFile())
                {
                    JOptionPane.showMessageDialog(null,
                            "Path of Graphviz tool \"dot.exe\" (or dot binary) needs to be set up");
                    JFileChooser fileChooser = new JFileChooser(new File(new File(GlobalSetting.currentDir), GlobalSetting.userDir));
                    fileChooser.setDialogTitle("Set up dot path:");
                    int returnVal = fileChooser.showOpenDialog(gobuFrame);
                    // Cancelling the chooser ends the launch before anything is drawn.
                    if(returnVal == JFileChooser.APPROVE_OPTION)
                    {
                    }
                    else
                    {
                        return;
                    }
                    dataFile = fileChooser.getSelectedFile();
                    // Only names ending in "dot.exe" or "dot" are accepted; for example
                    // /usr/bin/dot passes.
                    if(!dataFile.toString().endsWith("dot.exe") &&
                            !dataFile.toString().endsWith("dot"))
                    {
                        JOptionPane.showMessageDialog(null,
                            "File name not valid; please use dot.exe or dot binary");
                        return;
                    }
                    GraphvizDotPath = dataFile.toString();
                    FileWriter ff= new FileWriter(GlobalSetting.currentDir+sep+GlobalSetting.pluginDir +sep+"GraphvizPlugin.ini",
                            false);
                    ff.write(GraphvizDotPath);
                    ff.close();
                }
            }
            else
            {
                JOptionPane.showMessageDialog(null,
                        "Path of Graphviz tool \"dot.exe\" (or dot binary) needs to be set up at first time");
                JFileChooser fileChooser = new JFileChooser(new File(new File(GlobalSetting.currentDir), GlobalSetting.userDir));
                fileChooser.setDialogTitle("Set up dot path:");
                int returnVal = fileChooser.showOpenDialog(gobuFrame);
                if(returnVal == JFileChooser.APPROVE_OPTION)
                {
                }
                else
                {
                    return;
                }
                dataFile = fileChooser.getSelectedFile();
                if(!dataFile.toString().endsWith("dot.exe") &&
                        !dataFile.toString().endsWith("dot"))
                {
                    JOptionPane.showMessageDialog(null,
                        "File name not valid; please use dot.exe or dot binary");
                    return;
                }
                GraphvizDotPath = dataFile.toString();
                FileWriter ff= new FileWriter(GlobalSetting.currentDir+sep+GlobalSetting.pluginDir+sep+"GraphvizPlugin.ini",
                        false);
                ff.write(GraphvizDotPath);
                ff.close();
            }
        }
        catch(IOException _ioe)
        {
            // An IOException here is only logged, and drawing still goes ahead with whatever
            // GraphvizDotPath holds.
            System.out.println(_ioe.toString());
            _ioe.printStackTrace();
        }

		try{
	        if( ( treePath != null) && ( GraphvizDotPath.endsWith("dot.exe") || GraphvizDotPath.endsWith("dot")) )
    	    {
				for(int i=0;i<treePath.length;i++)
				{
					//each single tree path
					Object[] obj = treePath[i].getPath();
					// A selection that is only the root ends the whole launch without a window.
					if(obj.length == 1 && obj[0].toString().indexOf("GO Root") != -1)
						return;
					line = "";
					// A path of n nodes gives n-1 edges; root, A, B gives root->A and A->B.
					for(int j=0;j<obj.length-1;j++)
					{
						GOid_parent = ((GoNode)((DefaultMutableTreeNode)obj[j]).getUserObject()).getFirstGOID();
						// The zeroGO placeholder is written with a fixed GO id so the root box
						// shows an id.
						if(GOid_parent.equals("zeroGO"))	GOid_parent = "GO:0003673";
						GOid_child  = ((GoNode)((DefaultMutableTreeNode)obj[j+1]).getUserObject()).getFirstGOID();
						String parentTerm = getLineFeed(((GoNode)((DefaultMutableTreeNode)obj[j]).getUserObject()).termName);
						childTerm =  getLineFeed(((GoNode)((DefaultMutableTreeNode)obj[j+1]).getUserObject()).termName);
						// is_a edges are drawn plain and all other relations red, matching the
						// legend written below.
						if(((GoNode)
							((DefaultMutableTreeNode)obj[j+1]).getUserObject()).isa_Relation())
						{
							// The literal backslash-n makes dot break the label onto a second line
							// holding the GO id.
							line = '"'+parentTerm+"\\n"+GOid_parent+'"'+" -> "+'"'+childTerm+"\\n"+GOid_child+'"';
						}
						else
						{
							line = '"'+parentTerm+"\\n"+GOid_parent+'"'+" -> "+'"'+childTerm+"\\n"+GOid_child+'"'+" [color=red]";
						}
						if(!edges.contains(line))
							edges.add(line);
					}
					// After the inner loop childTerm and GOid_child hold the path's last node,
					// which is drawn filled red.
					if(!lastNodes.contains('"'+childTerm+"\\n"+GOid_child+'"') )
						lastNodes.add('"'+childTerm+"\\n"+GOid_child+'"');
				}
				FileWriter fw= new FileWriter("graph.dot", false);
				fw.write("digraph G {"+CR);
				// The legend nodes are named with one, two and three spaces and drawn with shape
				// none, so only the two labelled edges show; the box shape applies only to nodes
				// declared after it.
				fw.write("nodesep=0.1"+CR);
				fw.write("ranksep=0.05"+CR);
				fw.write("node[shape=none fontsize=12 labeldistance=4]"+CR);
				fw.write("Edge[arrowhead=none labeldistance=3]"+CR);
				fw.write("\" \" -> \"  \"[label=\" is_a\"]\n");
				fw.write("\"  \" -> \"   \"[color=red label=\" part_of\"]\n");
				fw.write("node[shape=box fontsize=7]"+CR);
				iterator = lastNodes.iterator();
				while(iterator.hasNext())	fw.write(iterator.next().toString()+"[style=filled  color=red]\n");
				iterator = edges.iterator();
				while(iterator.hasNext())
				{
					line = iterator.next().toString();
					// Only the written copy is renamed; the edges list keeps "GO Root".
					if(line.indexOf("GO Root") != -1)
						fw.write(line.replaceAll("GO Root", "Gene Ontology")+CR);
					else
						fw.write(line+CR);
				}
				fw.write("}\n");
				fw.close();
				File file = new File("tmp_graph");
				file.mkdir();
				String[] cmdArray = {GraphvizDotPath, option1, graphSourcePath, option2, picPath, option3, option2, plainTextPath};
				Process proc =
					Runtime.getRuntime().exec(cmdArray);
				// stderr is read to the end before waitFor so dot cannot stall on a full pipe; a
				// nonzero exit becomes an IOException shown by the final catch.
				InputStream stderr = proc.getErrorStream();
				InputStreamReader isr = new InputStreamReader(stderr);
				BufferedReader br = new BufferedReader(isr);
				String l = null;
				while ( (l = br.readLine()) != null)
					System.out.println("stderr:"+l);
				int exitVal = proc.waitFor();
				if(exitVal != 0) throw new IOException("dot exited with value "+exitVal);
                JFrame jf = new JFrame("Focus Tree");

				// ImageIcon loads the GIF while it is constructed, so the file can be deleted
				// further down while the window still shows it.
				ImageIcon image = new ImageIcon(picPath);
				final JLabel label=new JLabel(image,JLabel.CENTER);
                JMenuBar jmb = new JMenuBar();
                JMenu fileMenu = new JMenu("File");
                jmb.add(fileMenu);
                JMenuItem fileSaveImage = new JMenuItem("Save image");
                fileMenu.add(fileSaveImage);
                jf.setJMenuBar(jmb);
                JScrollPane js = new JScrollPane(label);
                js.setWheelScrollingEnabled(true);
                js.getHorizontalScrollBar().setUnitIncrement(20);
                js.getVerticalScrollBar().setUnitIncrement(20);
				jf.getContentPane().add(js);
				// The image size is passed so layout coordinates come back in pixels matching the
				// label.
				final ArrayList GraphvizNodeList
                    = parseGraphvizPlainText(plainTextPath, image.getIconHeight(), image.getIconWidth());
				jf.pack();
                jf.setResizable(true);
                fileSaveImage.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e){
                        File dataFile = null;
                        int returnVal;
                        JFileChooser fc = new JFileChooser(GlobalSetting.currentDir);
                        FileFilter jpgFilter = FileUtilMisc.simpleFileFilter("jpg","JPEG files");
                        fc.addChoosableFileFilter(jpgFilter);
	    			    returnVal = fc.showSaveDialog(jf);
		    			if(returnVal == JFileChooser.APPROVE_OPTION){
                            dataFile = fc.getSelectedFile();
                            String filePath = dataFile.getPath();
                            // A name the jpg filter rejects gets ".jpg" appended, so "tree" is
                            // saved as "tree.jpg".
                            if( !jpgFilter.accept( new File( filePath ) ) )
                                  filePath += ".jpg";
                            dataFile = new File(filePath);
			    			try{
			    				GraphicsMisc.savePanel(label, dataFile, "jpeg");
			    			}catch(IOException ex){
			    				System.err.println("IOException: "+ex.getMessage());
			    				JOptionPane.showMessageDialog(jf, "IOException: "+ex.getMessage());
			    			}
        				}
                    }
                });

        		label.addMouseListener(new MouseAdapter(){
        			GraphvizNode tmp;
        			public void mouseClicked(MouseEvent e){
        				// Single clicks do nothing; navigation needs a double click.
        				if(e.getClickCount()<2) return;
        				// A label larger than the image centres it, so the point is moved into image coordinates.
        				int x = e.getX()-(label.getWidth()/2-image.getIconWidth()/2), y = e.getY()-(label.getHeight()/2-image.getIconHeight()/2);
        				for(int k=0;k<GraphvizNodeList.size();k++){
        					tmp = (GraphvizNode)GraphvizNodeList.get(k);
        					// Each box is centred on its x,y; edges are exclusive and the first
        					// matching node in list order wins.
        					if(tmp.x-tmp.width/2  <x && x<tmp.x+tmp.width/2 &&
        					   tmp.y-tmp.height/2 <y && y<tmp.y+tmp.height/2 ){
        						updateGobuGoTree(tmp.getGOID());
        						break;
        					}
        				}
        			}
        		});

        		label.addMouseMotionListener(new  MouseMotionAdapter(){
        			GraphvizNode tmp;
        			public void mouseMoved(MouseEvent ee) {
        				boolean setText=false;
        				int x = ee.getX()-(label.getWidth()/2-image.getIconWidth()/2), y = ee.getY()-(label.getHeight()/2-image.getIconHeight()/2);
        				for(int k=0;k<GraphvizNodeList.size();k++){
        					tmp = (GraphvizNode)GraphvizNodeList.get(k);
        					if(tmp.x-tmp.width/2  <x && x<tmp.x+tmp.width/2 &&
        					   tmp.y-tmp.height/2 <y && y<tmp.y+tmp.height/2 ){
        						label.setToolTipText("<html>"+tmp.text+" ("+tmp.GOID+")"+"<br>Double click to goto");
        						setText = true;
        						break;
        					}
        				}
        				// Clearing the text hides the tooltip when the pointer is over no box.
        				if(!setText)label.setToolTipText(null);
            		}
        		});

                jf.setVisible(true);
                // The temporary files are removed once the window is up; deleting the directory
                // works only if it is empty.
                file = new File(graphSourcePath);
            	if(file.isFile()) file.delete();

				file = new File(picPath);
				if(file.isFile()) file.delete();

				file = new File(plainTextPath);
				if(file.isFile()) file.delete();

				file = new File(currentDir + sep + "tmp_graph");
				if(file.isDirectory()) file.delete();

				// Reached only after a successful draw, so failed launches reuse the same number.
				count++;
            }
            else
                JOptionPane.showMessageDialog(null,"Nothing to be shown.");
		}
		catch(RuntimeException _re)
		{
			// Runtime errors are only logged, while other exceptions are also shown in a dialog.
			System.out.println("Runtime exception occurred:"+_re.toString());
			_re.printStackTrace();
		}
		catch(Exception _e)
		{
			System.out.println(_e.toString());
			_e.printStackTrace();
			JOptionPane.showMessageDialog(null, _e.toString());
		}
    }

    public static String getLineFeed(String target)
    {
		String[] tokens = target.split(" ");
		int l = 0,k=0;
		int maxLineLen = 35;
		String temp = "",currentLine = "";
		for(k=0;k<tokens.length;k++)
		{
			if((l+1+tokens[k].length()) <= maxLineLen)
			{
				temp =  (temp + " " + tokens[k]).trim();
				currentLine =  (currentLine + " " + tokens[k]).trim();
			}
			else
			{
				temp = temp + "\\n" + tokens[k];
				currentLine =  tokens[k];
			}
			l = currentLine.length();
		}
        return temp;
    }

    /**
     * Reads dot's plain output and returns one GraphvizNode per term box, with the centre and the
     * size in image pixels.
     */
    public static ArrayList parseGraphvizPlainText(String filePath, int imageHeight, int imageWidth)
        throws Exception{
		String line = null;
		String quote = "\"";
        int end = 0;
		double x_ratio = 0, y_ratio = 0;

        ArrayList list = new ArrayList();
    	StringBuffer sb = new StringBuffer();
    	double graphWidth,graphHeight;
    	FileReader fr = new FileReader(filePath);
    	BufferedReader br = new BufferedReader(fr);

    	while((line=br.readLine())!=null){
    		// Lines ending in a backslash continue on the next line and are joined before parsing.
    		if(line.endsWith("\\")){
    			String tmpStr = line.substring(0, line.length()-1);
    			while((line=br.readLine()).endsWith("\\")){
    				tmpStr += line.substring(0, line.length()-1);
    			}
    			line=tmpStr+line;
    		}

	        // The graph line is "scale width height", so tokens 1 and 2 are the size; dot writes
	        // it first, and the ratios stay zero until it is read. For example, width 4 and an
	        // image 288 pixels wide give x_ratio 72.
	        if(line.startsWith("graph ")){
    			String[] tokens = line.substring(6).split(" ");
    			graphWidth=new Double(tokens[1]).doubleValue();
    			graphHeight=new Double(tokens[2]).doubleValue();
    			x_ratio = imageWidth/graphWidth;
    			y_ratio = imageHeight/graphHeight;
        	}
        	else if(line.startsWith("node ")&&(!line.startsWith("node \" "))){
        		// end is the index of the quote that closes the node name.
        		end = line.indexOf(quote, line.indexOf(quote, 0)+1);
        		String nodeName = line.substring(5, end+1);
        		// The id is the 10 characters starting at "GO:", which is "GO:" plus seven digits.
        		String goid=nodeName.substring(nodeName.indexOf("GO:"),nodeName.indexOf("GO:")+9+1);
        		String termName = nodeName.substring(1, nodeName.indexOf("GO:"));

        		sb.delete(0,sb.length()); sb.append(termName);  //String->StringBuffer
        		// Each two-character backslash-n is removed, so "a\nb" becomes "ab"; k-- checks
        		// the same index again after a deletion.
        		for(int k=0;k<sb.length();k++)
        			if(sb.charAt(k)=='\\'&&sb.charAt(k+1)=='n'){
        				sb.deleteCharAt(k);
        				sb.deleteCharAt(k);
        				k--;
        			}
        		termName = sb.toString();	//StringBuffer->String

        		// The text between the name and the label's opening quote, minus one character and
        		// trimmed, should be "x y width height".
        		String posStr = line.substring(end+1, line.indexOf(quote, end+1)-1).trim();
        		String[] tokens = posStr.split(" ");
        		if(tokens.length!=4) throw new Exception("Parsing exception: node position information not equal to 4");
        		// Plain y counts up from the bottom and Swing y counts down, so y is flipped: with
        		// height 200 and y_ratio 50, y 2 maps to 200-100=100.
        		GraphvizNode GN = new GraphvizNode(
        					    new Double(tokens[0]).doubleValue()*x_ratio,
        					    imageHeight-new Double(tokens[1]).doubleValue()*y_ratio,
        					    new Double(tokens[2]).doubleValue()*x_ratio,
        					    new Double(tokens[3]).doubleValue()*y_ratio,
        					    goid,
        			            termName
        			              );
        		list.add(GN);
        	}
    	}
    	br.close();
    	fr.close();
    	return list;
	}
}
