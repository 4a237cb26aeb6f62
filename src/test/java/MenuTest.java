/*
 * Starts the MIDlet in the headless emulator and checks its main menu with the game's own loop
 * still running, so keys go through Phone.key and its pauses. The single test moves the selection,
 * pages through help and exits the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start: the MIDlet opens its main menu and MenuScreen answers the phone's keys. */
public class MenuTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void mainMenuMovesThroughHelpAndExits() throws Exception
    {
        Object menu = Phone.menu();
        // The main menu is screen 27 with five items. labels is indexed by item id, so label 1 is
        // the quick race.
        assertEquals( 27, Phone.screen() );
        assertEquals( 5, ( (int[][])Phone.get( menu, "itemIds" ) )[ 27 ].length );
        // The texts were read from texts.bin: the first item's label is the quick race.
        assertEquals( "Быстрая гонка", ( (String[])Phone.get( menu, "labels" ) )[ 1 ] );
        assertNotNull( "sound is on: the music started with the game", Phone.get( Phone.get( Phone.app(), "musicPlayer" ), "player" ) );

        // The selection starts at 0: two DOWNs give 2 and one UP gives 1.
        Phone.keys( Phone.DOWN, Phone.DOWN );
        assertEquals( 2, ( (int[])Phone.get( menu, "selectedIndex" ) )[ 27 ] );
        Phone.key( Phone.UP );
        assertEquals( 1, ( (int[])Phone.get( menu, "selectedIndex" ) )[ 27 ] );

        // From item 1, three DOWNs reach item 4, whose FIRE opens help pages 49 to 54. Each BACK
        // goes one page on, and the last one returns to 27.
        Phone.keys( Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE );
        for( int page = 49; page <= 54; page++ )
        {
            assertEquals( page, Phone.screen() );
            Phone.key( Phone.BACK );
        }
        assertEquals( 27, Phone.screen() );

        Object midlet = MIDletBridge.getCurrentMIDlet();
        Object app = Phone.app();
        // MENU on the main menu exits: App stops running and the emulator no longer holds that
        // MIDlet.
        Phone.key( Phone.MENU );
        assertFalse( (Boolean)Phone.get( app, "running" ) );
        assertNotEquals( midlet, MIDletBridge.getCurrentMIDlet() );
    }
}
