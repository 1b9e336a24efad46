// Stand-in for the host program's plug-in base class; not the real one.
package bio301.goutil.gobu.plugin;

import bio301.goutil.gobu.GobuFrame;

public abstract class GobuPlugin01Adapter
{
    protected String menuName;
    protected GobuFrame gobuFrame;

    protected abstract void nameSetup();

    public abstract void menuLaunch();

    public void setGobuFrame(GobuFrame frame)
    {
        gobuFrame = frame;
    }

    public String getMenuName()
    {
        return menuName;
    }
}
