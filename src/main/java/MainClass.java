import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the saved profiles and settings, then shows the game canvas.
 */
public final class MainClass extends MIDlet
{
    public static MainClass instance;
    /**
     * How far the backdrop of road kinds 1..3 reaches above the horizon: the heights of
     * road4/back.png, road2/back.png and road3/back.png.
     */
    public static int[] d = { 20, 26, 22 };

    private App app;

    public MainClass()
    {
        instance = this;
    }

    protected final void startApp()
    {
        if( app == null )
        {
            SaveProfile.load();
            app = new App( Display.getDisplay( this ) );
            app.start();
        }
        Display.getDisplay( this ).setCurrent( app );
    }

    protected final void pauseApp()
    {
    }

    public final void destroyApp( boolean unconditional )
    {
        if( app != null ) app.stop();
    }
}
