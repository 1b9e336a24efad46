// Stand-in for the host program's GoNode; not the real one. One place of a GO term in the tree.
package bio301.goutil.gobu;

import javax.swing.tree.DefaultMutableTreeNode;

public class GoNode
{
    public String termName;
    private String goid;
    private boolean isa;
    private DefaultMutableTreeNode hostObject;

    /** isa tells whether the link to the parent in the tree is is_a (false for part_of). */
    public GoNode(String goid, String termName, boolean isa)
    {
        this.goid = goid;
        this.termName = termName;
        this.isa = isa;
        hostObject = new DefaultMutableTreeNode(this);
    }

    public String getFirstGOID()
    {
        return goid;
    }

    public boolean isa_Relation()
    {
        return isa;
    }

    public Object getHostObject()
    {
        return hostObject;
    }

    public String toString()
    {
        return termName;
    }
}
