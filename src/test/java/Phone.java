import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The MIDlet suite running in MicroEmulator, headless, as a phone runs it. The game's classes live
 * in the emulator's MIDlet class loader, so the tests reach them by name.
 */
final class Phone
{
    static final int MENU = -6, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static Object graphics;

    /** Starts the suite jar's MIDlet, with a memory record store, and waits for its main menu. */
    static void start() throws Exception
    {
        Headless.main( new String[] { "--appclasspath", System.getProperty( "suite.jar" ), "MainClass" } );
        for( int i = 0; i < 200 && ( MIDletBridge.getCurrentMIDlet() == null || get( "App", "instance" ) == null ); i++ )
            Thread.sleep( 50 );
        Thread.sleep( 300 );
    }

    static Class<?> type( String name ) throws Exception
    {
        return Class.forName( name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() );
    }

    /** A field of an object, or a static field when target is a class name. */
    static Object get( Object target, String name ) throws Exception
    {
        return field( target, name ).get( target instanceof String ? null : target );
    }

    static int num( Object target, String name ) throws Exception
    {
        return ( (Number)get( target, name ) ).intValue();
    }

    static void set( Object target, String name, Object value ) throws Exception
    {
        field( target, name ).set( target instanceof String ? null : target, value );
    }

    private static Field field( Object target, String name ) throws Exception
    {
        for( Class<?> c = target instanceof String ? type( (String)target ) : target.getClass(); ; c = c.getSuperclass() )
            try
            {
                Field f = c.getDeclaredField( name );
                f.setAccessible( true );
                return f;
            }
            catch( NoSuchFieldException e )
            {
                if( c.getSuperclass() == null ) throw e;
            }
    }

    /** Calls a method by name and argument count, on an object or a class name. */
    static Object call( Object target, String name, Object... args ) throws Exception
    {
        for( Class<?> c = target instanceof String ? type( (String)target ) : target.getClass(); c != null; c = c.getSuperclass() )
            for( Method m : c.getDeclaredMethods() )
                if( m.getName().equals( name ) && m.getParameterTypes().length == args.length )
                {
                    m.setAccessible( true );
                    return m.invoke( target instanceof String ? null : target, args );
                }
        throw new NoSuchMethodException( name );
    }

    static Object make( String name, Object... args ) throws Exception
    {
        for( Constructor<?> c : type( name ).getConstructors() )
            if( c.getParameterTypes().length == args.length ) return c.newInstance( args );
        throw new NoSuchMethodException( name );
    }

    static Object app() throws Exception
    {
        return get( "App", "instance" );
    }

    static Object menu() throws Exception
    {
        return get( app(), "menu" );
    }

    static int screen() throws Exception
    {
        return num( menu(), "screenId" );
    }

    /** Presses and releases a key as the phone does, leaving the game's loop time to act on it. */
    static void key( int code ) throws Exception
    {
        press( code );
        Thread.sleep( 60 );
        release( code );
        Thread.sleep( 200 );
    }

    static void keys( int... codes ) throws Exception
    {
        for( int code : codes )
            key( code );
    }

    static void press( int code ) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( code );
        handedOn();
    }

    static void release( int code ) throws Exception
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( code );
        handedOn();
    }

    /** The phone queues key events; a call queued behind them runs once they reach the game. */
    private static void handedOn() throws Exception
    {
        final CountDownLatch done = new CountDownLatch( 1 );
        Display.getDisplay( MIDletBridge.getCurrentMIDlet() ).callSerially( new Runnable()
        {
            public void run()
            {
                done.countDown();
            }
        } );
        done.await( 5, TimeUnit.SECONDS );
    }

    /**
     * Stops the game's own loop so that the test runs the frames, as fast as they go: races are
     * driven frame by frame, while the countdown and the race clock keep to the wall clock.
     */
    static void takeOverFrames() throws Exception
    {
        call( app(), "stop" );
        Thread.sleep( 200 );
        graphics = Image.createImage( 128, 128 ).getGraphics();
    }

    static void frames( int n ) throws Exception
    {
        for( int i = 0; i < n; i++ )
            call( app(), "frame", graphics );
    }

    /** Runs frames until the race has started, its countdown over. */
    static void countdown() throws Exception
    {
        while( !(Boolean)get( "Config", "raceStarted" ) )
        {
            frames( 1 );
            Thread.sleep( 20 );
        }
    }

    /** Runs frames until App is back in the menu; returns how many it took. */
    static int untilMenu( int most ) throws Exception
    {
        int n = 0;
        while( get( app(), "pauseMenu" ) != null && n < most )
        {
            frames( 1 );
            n++;
        }
        return n;
    }
}
