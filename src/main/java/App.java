import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas. Its loop runs the menu until MenuScreen asks for a race, then the race until
 * it is over or left, drawing each frame into a 128x128 buffer shown in the middle of the screen.
 */
public final class App extends Canvas implements Runnable
{
    /** 20 frames a second. */
    private static final int FRAME_MS = 50;

    public static App instance;
    /** Set while the canvas is hidden: the race scene stands still. */
    public static boolean paused;

    /** Opponent.convertUnits scales speeds by rate / 20, so 20 keeps them as set. */
    public int rate = 20;
    public Display vibrator;
    public MusicPlayer musicPlayer = new MusicPlayer();
    public int menuBottomY;
    public boolean loadFailed;
    /** Time spent in the pause menu during this race, and as it was when the countdown ended. */
    public long pausedTime;
    public long savedTime;

    private MenuScreen menu = new MenuScreen();
    private PauseMenu pauseMenu;
    private Screen screen;
    private Image buffer = Image.createImage( 128, 128 );
    /** When the pause menu opened, or 0 while it is closed. */
    private long pauseOpened;
    private volatile boolean running;

    public App( Display display )
    {
        instance = this;
        vibrator = display;
        setFullScreenMode( true );
        menu.init();
    }

    /** Starts the loop and the menu music, which stays silent while sound is off. */
    public final void start()
    {
        running = true;
        new Thread( this ).start();
        musicPlayer.play( "/images/data/" + Config.musicFiles[ 0 ] + ".mid" );
    }

    public final void stop()
    {
        running = false;
    }

    public final void run()
    {
        Graphics g = buffer.getGraphics();
        while( running )
        {
            long frameStart = System.currentTimeMillis();
            frame( g );
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep( Math.max( 1, FRAME_MS - ( System.currentTimeMillis() - frameStart ) ) );
            }
            catch( InterruptedException e )
            {
                return;
            }
        }
    }

    /** One frame of the menu, or of the race once MenuScreen has asked for one. */
    final void frame( Graphics g )
    {
        if( pauseMenu == null && Config.raceRequested ) startRace();
        if( pauseMenu == null )
        {
            menu.update();
            menu.paint( g );
            return;
        }
        long now = System.currentTimeMillis();
        if( Config.paused && pauseOpened == 0 ) pauseOpened = now;
        if( !Config.paused && pauseOpened != 0 )
        {
            pausedTime += now - pauseOpened;
            pauseOpened = 0;
        }
        // The race clock leaves out the time spent in the pause menu since the start.
        pauseMenu.world.elapsedOffset = pausedTime - savedTime;
        Config.racing = Config.raceStarted && !Config.raceOver;
        pauseMenu.render( g, screen );
        if( screen.quit )
        {
            // Back to the game menu, whose back key leads to the main menu as after a result.
            menu.returnScreen[ 26 ] = 27;
            endRace();
        }
        else if( Config.raceOver )
        {
            SaveProfile p = SaveProfile.current;
            if( Config.position == 1 && SaveProfile.currentIndex != -1 )
            {
                // The prize screen 47 announced for this race.
                if( p.level < 12 ) p.money += menu.prices[ p.level / 3 ][ p.level % 3 ];
                p.level++;
                menu.screenId = 38;
            }
            else menu.screenId = 28;
            endRace();
        }
    }

    private void startRace()
    {
        Config.raceRequested = false;
        Config.raceStarted = false;
        Config.raceOver = false;
        Config.paused = false;
        Config.loadProgress = 0;
        pausedTime = 0;
        savedTime = 0;
        pauseOpened = 0;
        pauseMenu = new PauseMenu();
        pauseMenu.startLevel();
        screen = new Screen();
    }

    /** Back to the menu, on the screen it shows now. */
    private void endRace()
    {
        pauseMenu = null;
        screen = null;
        Config.racing = false;
        Config.paused = false;
        menu.resetKeys();
        menu.needsPaint = true;
        System.gc();
    }

    protected final void keyPressed( int keyCode )
    {
        Screen s = screen;
        if( s != null ) s.keyPressed( keyCode );
        else menu.keyPressed( keyCode );
    }

    protected final void keyReleased( int keyCode )
    {
        Screen s = screen;
        if( s != null ) s.keyReleased( keyCode );
        else menu.keyReleased( keyCode );
    }

    protected final void hideNotify()
    {
        paused = true;
    }

    protected final void showNotify()
    {
        paused = false;
    }

    protected final void paint( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        g.drawImage( buffer, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER );
    }

    public final void drawTriangle( Graphics g, int x1, int y1, int x2, int y2, int x3, int y3 )
    {
        g.fillTriangle( x1, y1, x2, y2, x3, y3 );
    }
}
