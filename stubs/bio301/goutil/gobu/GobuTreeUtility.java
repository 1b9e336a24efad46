// Stand-in for the host program's GobuTreeUtility; not the real one. A path string is the GO ids
// of the nodes from the root down, each after a "/", so that it finds the same place in another tree.
package bio301.goutil.gobu;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;

public class GobuTreeUtility
{
    public static String getPathString(DefaultMutableTreeNode node)
    {
        StringBuilder sb = new StringBuilder();
        for(Object goNode : node.getUserObjectPath())
            sb.append('/').append(((GoNode)goNode).getFirstGOID());
        return sb.toString();
    }

    /** The node of that path under root, or null when there is none. */
    public static DefaultMutableTreeNode getNodeFromPathString(DefaultMutableTreeNode root, String pathString)
    {
        String[] ids = pathString.substring(1).split("/");
        if(!((GoNode)root.getUserObject()).getFirstGOID().equals(ids[0]))
            return null;
        DefaultMutableTreeNode node = root;
        for(int i = 1; i < ids.length && node != null; i++)
        {
            DefaultMutableTreeNode parent = node;
            node = null;
            for(Enumeration e = parent.children(); e.hasMoreElements();)
            {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode)e.nextElement();
                if(((GoNode)child.getUserObject()).getFirstGOID().equals(ids[i]))
                    node = child;
            }
        }
        return node;
    }
}
