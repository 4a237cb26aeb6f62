import javax.microedition.lcdui.Canvas;

/**
 * The race's keys. While racing, up drives, down brakes, left and right steer and the menu key
 * opens the pause menu; while paused, left and right choose da or net and confirm answers.
 */
public final class Screen
{
    /** The pause menu shows da (leave the race) when set, net (go on racing) when not. */
    public static boolean showDa;
    /** Set when da is confirmed: App leaves the race. */
    public boolean quit;

    private boolean up;
    private boolean down;
    private boolean left;
    private boolean right;
    /** Presses not yet acted on; keys arrive on another thread than the frames. */
    private boolean menuPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean confirmPressed;

    public final void keyPressed( int keyCode )
    {
        key( keyCode, true );
    }

    public final void keyReleased( int keyCode )
    {
        key( keyCode, false );
    }

    private void key( int keyCode, boolean pressed )
    {
        // -6 is the menu key and -7 the back key, which confirms, as in MenuScreen.
        if( keyCode == -6 )
        {
            menuPressed |= pressed;
            return;
        }
        int action = keyCode == -7 ? Canvas.FIRE : App.instance.getGameAction( keyCode );
        if( action == Canvas.UP ) up = pressed;
        else if( action == Canvas.DOWN ) down = pressed;
        else if( action == Canvas.LEFT )
        {
            left = pressed;
            leftPressed |= pressed;
        }
        else if( action == Canvas.RIGHT )
        {
            right = pressed;
            rightPressed |= pressed;
        }
        else if( action == Canvas.FIRE ) confirmPressed |= pressed;
    }

    public final void updateFor( Racer racer )
    {
        if( Config.paused )
        {
            if( leftPressed ) showDa = true;
            if( rightPressed ) showDa = false;
            if( confirmPressed )
            {
                if( showDa ) quit = true;
                else Config.paused = false;
            }
        }
        else if( menuPressed )
        {
            Config.paused = true;
            showDa = false;
        }
        else racer.control( up, down, left ? 1 : right ? -1 : 0 );
        menuPressed = leftPressed = rightPressed = confirmPressed = false;
    }
}
