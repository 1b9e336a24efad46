// Stand-in for the maker's utility library; not the real one.
package bio301.graphics;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GraphicsMisc
{
    /** Paints the component into an image of its size and writes it to the file in the format. */
    public static void savePanel(Component component, File file, String format)
        throws IOException
    {
        BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        component.paint(g);
        g.dispose();
        if(!ImageIO.write(image, format, file))
            throw new IOException("No image writer for " + format);
    }
}
