/*
 * Holds one drawn box from the layout, with its centre, width and height in image pixels, its GO
 * id and term text, for mouse hit tests.
 */
package bio301.goutil.gobu.plugins.special.graphviz;

class GraphvizNode{
    double x, y;
    double width,height;
    String text;
    String GOID;

    public GraphvizNode(double x_pos, double y_pos, double w, double h, String goid, String NodeText)
    {
        x = x_pos;
        y = y_pos;
        width = w;
        height= h;
        GOID = goid;
        text = NodeText;
    }

    public String getGOID()
    {
        return GOID;
    }
}
