// Stand-in for the host program's GoTree; not the real one. Reads a GO file in OBO format into a
// tree of GoNodes under a "GO Root" node; a term with several parents stands under each of them.
package bio301.goutil.gobu;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

public class GoTree
{
    private DefaultMutableTreeNode treeRoot;
    private Hashtable<Integer, Set<GoNode>> hashtable = new Hashtable<Integer, Set<GoNode>>();
    private Map<String, String> names = new LinkedHashMap<String, String>();
    // parent id -> links to its children, each {child id, "is_a:" or "relationship:"}
    private Map<String, List<String[]>> children = new HashMap<String, List<String[]>>();

    public GoTree(String oboPath) throws IOException
    {
        Set<String> withParent = new HashSet<String>();
        BufferedReader br = new BufferedReader(new FileReader(oboPath));
        String line, id = null;
        while((line = br.readLine()) != null)
        {
            line = line.trim();
            if(line.startsWith("["))
                id = null;
            else if(line.startsWith("id: GO:"))
                id = line.substring(4);
            else if(id != null && line.startsWith("name: "))
                names.put(id, line.substring(6));
            else if(id != null && (line.startsWith("is_a: ") || line.startsWith("relationship: part_of ")))
            {
                String[] tokens = line.split(" ");
                String parent = tokens[0].equals("is_a:") ? tokens[1] : tokens[2];
                if(!children.containsKey(parent))
                    children.put(parent, new ArrayList<String[]>());
                children.get(parent).add(new String[]{id, tokens[0]});
                withParent.add(id);
            }
        }
        br.close();
        treeRoot = (DefaultMutableTreeNode)new GoNode("zeroGO", "GO Root", true).getHostObject();
        for(String term : names.keySet())
            if(!withParent.contains(term))
                addTerm(treeRoot, term, true);
    }

    private void addTerm(DefaultMutableTreeNode parent, String id, boolean isa)
    {
        GoNode goNode = new GoNode(id, names.get(id), isa);
        parent.add((DefaultMutableTreeNode)goNode.getHostObject());
        Integer key = Integer.valueOf(id.substring(3));
        if(!hashtable.containsKey(key))
            hashtable.put(key, new HashSet<GoNode>());
        hashtable.get(key).add(goNode);
        if(children.containsKey(id))
            for(String[] link : children.get(id))
                addTerm((DefaultMutableTreeNode)goNode.getHostObject(), link[0], link[1].equals("is_a:"));
    }

    public DefaultMutableTreeNode getTreeRoot()
    {
        return treeRoot;
    }

    /** Maps the Integer of a GO id's digits to the Set of all GoNodes of that term. */
    public Hashtable<Integer, Set<GoNode>> getHashtable()
    {
        return hashtable;
    }
}
