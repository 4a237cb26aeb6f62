/*
 * Checks SaveProfile's profiles, the garage's purchases and the settings, mostly by pressing keys
 * through the menus while the game's own loop runs. Before each test the profile list becomes an
 * empty five-slot array, and the main menu (27) opens on its first item with no typed text.
 * profile builds a SaveProfile by reflection and appends it to the static list; FlowTest and
 * RaceTest use it to set up careers. tuning jumps to the game menu and steps into one upgrade's
 * screen. SaveProfile's static save and load carry profiles and settings through the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Profiles, the garage and the settings, kept by SaveProfile in the record store. */
public class ProfileTest
{
    /**
     * The game keeps its own loop here, so keys are sent with Phone.key, which sleeps while the
     * loop acts on them.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Before
    public void mainMenu() throws Exception
    {
        Phone.set( "SaveProfile", "profileCount", 0 );
        // A fresh array of five SaveProfile slots, which the sixth-new-game test fills completely.
        Phone.set( "SaveProfile", "profiles", java.lang.reflect.Array.newInstance( Phone.type( "SaveProfile" ), 5 ) );
        Phone.set( Phone.menu(), "screenId", 27 );
        Phone.set( Phone.menu(), "typedText", "" );
        ( (int[])Phone.get( Phone.menu(), "selectedIndex" ) )[ 27 ] = 0;
    }

    /**
     * Appends at index profileCount and raises the count. profileCount must be below the array's
     * length, or the store into the array fails.
     */
    static Object profile( String name, int level, int carId, int money ) throws Exception
    {
        Object p = Phone.make( "SaveProfile" );
        Phone.set( p, "name", name );
        Phone.set( p, "level", level );
        Phone.set( p, "carId", carId );
        Phone.set( p, "money", money );
        int n = Phone.num( "SaveProfile", "profileCount" );
        ( (Object[])Phone.get( "SaveProfile", "profiles" ) )[ n ] = p;
        Phone.set( "SaveProfile", "profileCount", n + 1 );
        return p;
    }

    static String typed() throws Exception
    {
        return (String)Phone.get( Phone.menu(), "typedText" );
    }

    @Test
    public void newGameTypesANameAndBuysOnlyTheFirstCar() throws Exception
    {
        // Item 1 with no profiles opens name entry, screen 7. BACK accepts the name there, but not
        // while it is empty.
        Phone.keys( Phone.DOWN, Phone.FIRE );
        assertEquals( 7, Phone.screen() );
        Phone.key( Phone.BACK );
        assertEquals( "an empty name is not accepted", 7, Phone.screen() );
        // FIRE types the selected letter and RIGHT moves to the next letter, giving АБ. MENU
        // deletes the last letter.
        Phone.keys( Phone.FIRE, Phone.RIGHT, Phone.FIRE );
        assertEquals( "АБ", typed() );
        Phone.key( Phone.MENU );
        assertEquals( "А", typed() );
        // One letter plus six more FIREs would make seven, but the name holds six: the length is
        // capped there.
        Phone.keys( Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.FIRE );
        String name = typed();
        assertEquals( "ББББББ".length(), name.length() );
        // Accepting the name makes a current profile with carId -1 (no car) and opens car
        // purchase, screen 43.
        Phone.key( Phone.BACK );
        assertEquals( 43, Phone.screen() );
        Object p = Phone.get( "SaveProfile", "current" );
        assertEquals( name, Phone.get( p, "name" ) );
        assertEquals( 1, Phone.num( "SaveProfile", "profileCount" ) );
        assertEquals( -1, Phone.num( p, "carId" ) );

        // Car 1 is refused for a new career. Back on car 0, BACK buys it, leaves money at 0 and
        // opens the game menu (26).
        Phone.keys( Phone.RIGHT, Phone.BACK );
        assertEquals( "only car 0 starts a career", 43, Phone.screen() );
        Phone.keys( Phone.LEFT, Phone.BACK );
        assertEquals( 26, Phone.screen() );
        assertEquals( 0, Phone.num( p, "carId" ) );
        assertEquals( 0, Phone.num( p, "money" ) );
    }

    @Test
    public void aSixthNewGameOverwritesTheChosenSlot() throws Exception
    {
        // Fills all five slots, named Р0 to Р4.
        for( int i = 0; i < 5; i++ )
            profile( "Р" + i, i, 0, 0 );
        // With no free slot, New game opens slot choice 23. labels[10] holds Р2, the name in slot
        // 2.
        Phone.keys( Phone.DOWN, Phone.FIRE );
        assertEquals( 23, Phone.screen() );
        assertEquals( "Р2", ( (String[])Phone.get( Phone.menu(), "labels" ) )[ 10 ] );
        // Two DOWNs select slot 2. The new name А replaces Р2 there, with no car; the count stays
        // 5 and Р3 is untouched.
        Phone.keys( Phone.DOWN, Phone.DOWN, Phone.FIRE );
        assertEquals( 7, Phone.screen() );
        Phone.keys( Phone.FIRE, Phone.BACK );
        assertEquals( 43, Phone.screen() );
        assertEquals( 5, Phone.num( "SaveProfile", "profileCount" ) );
        Object[] profiles = (Object[])Phone.get( "SaveProfile", "profiles" );
        assertEquals( "А", Phone.get( profiles[ 2 ], "name" ) );
        assertEquals( -1, Phone.num( profiles[ 2 ], "carId" ) );
        assertEquals( "Р3", Phone.get( profiles[ 3 ], "name" ) );
    }

    @Test
    public void profilesAndSettingsSurviveSaveAndLoad() throws Exception
    {
        // upgrades[1] = 0 lets the round trip check a bought option next to the unbought -1
        // entries.
        Object p = profile( "МАША", 4, 1, 2500 );
        ( (int[])Phone.get( p, "upgrades" ) )[ 1 ] = 0;
        Phone.set( p, "racesPlayed", 7 );
        profile( "ПЕТЯ", 0, -1, 8000 );
        Phone.set( "SaveProfile", "settings", new int[] { 0, 1 } );
        Phone.call( "SaveProfile", "save" );

        // After saving, the count is cleared and the settings overwritten, so only load can bring
        // the saved values back.
        Phone.set( "SaveProfile", "profileCount", 0 );
        Phone.set( "SaveProfile", "settings", new int[] { 1, 0 } );
        Phone.call( "SaveProfile", "load" );
        assertEquals( 2, Phone.num( "SaveProfile", "profileCount" ) );
        Object q = ( (Object[])Phone.get( "SaveProfile", "profiles" ) )[ 0 ];
        assertEquals( "МАША", Phone.get( q, "name" ) );
        assertEquals( 4, Phone.num( q, "level" ) );
        assertEquals( 1, Phone.num( q, "carId" ) );
        assertEquals( 2500, Phone.num( q, "money" ) );
        assertEquals( 7, Phone.num( q, "racesPlayed" ) );
        assertArrayEquals( new int[] { -1, 0, -1 }, (int[])Phone.get( q, "upgrades" ) );
        assertArrayEquals( new int[] { 0, 1 }, (int[])Phone.get( "SaveProfile", "settings" ) );
        // Loading applies the settings to Config: entry 0 sets soundEnabled and entry 1
        // vibrationEnabled, here false and true.
        assertEquals( false, Phone.get( "Config", "soundEnabled" ) );
        assertEquals( true, Phone.get( "Config", "vibrationEnabled" ) );
    }

    @Test
    public void loadListsTheProfilesAndOpensTheChosenOne() throws Exception
    {
        // Item 2 opens nothing while no profile exists.
        Phone.keys( Phone.DOWN, Phone.DOWN, Phone.FIRE );
        assertEquals( "nothing to load", 27, Phone.screen() );
        profile( "ОЛЯ", 2, 0, 100 );
        profile( "ЯША", 0, -1, 8000 );
        // With two profiles FIRE opens list 3. labels[32] is the second name, and labels[33], past
        // the last profile, is empty.
        Phone.key( Phone.FIRE );
        assertEquals( 3, Phone.screen() );
        assertEquals( "ЯША", ( (String[])Phone.get( Phone.menu(), "labels" ) )[ 32 ] );
        assertEquals( "", ( (String[])Phone.get( Phone.menu(), "labels" ) )[ 33 ] );
        // Choosing ЯША, who has carId -1, makes it current and goes to car purchase 43 instead of
        // the game menu.
        Phone.keys( Phone.DOWN, Phone.DOWN, Phone.FIRE );
        assertEquals( "a profile without a car buys one first", 43, Phone.screen() );
        assertEquals( "ЯША", Phone.get( Phone.get( "SaveProfile", "current" ), "name" ) );
        Phone.set( Phone.menu(), "screenId", 27 );
        // Back in the list, UP selects ОЛЯ, who owns car 0, so FIRE opens the game menu with
        // currentIndex 0.
        Phone.keys( Phone.FIRE, Phone.UP, Phone.FIRE );
        assertEquals( 26, Phone.screen() );
        assertEquals( 0, Phone.num( "SaveProfile", "currentIndex" ) );
    }

    /** From the game menu to an upgrade screen: garage, tuning, then the upgrade. */
    static void tuning( int upgrade ) throws Exception
    {
        // Sets the selections the keys rely on: game menu item 1, screen 45's item 0 and screen
        // 39's option 0. The two FIREs then reach the upgrade list, and each RIGHT moves to the
        // next upgrade.
        Phone.set( Phone.menu(), "screenId", 26 );
        ( (int[])Phone.get( Phone.menu(), "selectedIndex" ) )[ 26 ] = 1;
        ( (int[])Phone.get( Phone.menu(), "selectedIndex" ) )[ 45 ] = 0;
        ( (int[])Phone.get( Phone.menu(), "selectedOption" ) )[ 39 ] = 0;
        Phone.keys( Phone.FIRE, Phone.FIRE );
        for( int i = 0; i < upgrade; i++ )
            Phone.key( Phone.RIGHT );
        Phone.key( Phone.FIRE );
    }

    @Test
    public void theGarageSellsOnlyUnlockedUpgradesAboveTheOwnedOne() throws Exception
    {
        // Level 0 won: requirements[0] unlocks option 0 of the tyres (upgrade 1).
        Object p = profile( "ИГОРЬ", 1, 0, 1500 );
        Phone.set( "SaveProfile", "current", p );
        int[] upgrades = (int[])Phone.get( p, "upgrades" );

        // Upgrade 0 opens screen 40, but BACK stays there and the engine entry remains -1.
        tuning( 0 );
        assertEquals( 40, Phone.screen() );
        Phone.key( Phone.BACK );
        assertEquals( "the engine is not unlocked", 40, Phone.screen() );
        assertEquals( -1, upgrades[ 0 ] );

        // The tyres' option 0 is unlocked. BACK buys it for 1000, from 1500 to 500, and returns to
        // tuning, screen 39.
        tuning( 1 );
        assertEquals( 41, Phone.screen() );
        Phone.key( Phone.BACK );
        assertEquals( 39, Phone.screen() );
        assertEquals( 0, upgrades[ 1 ] );
        assertEquals( 500, Phone.num( p, "money" ) );

        // Even with 9000, BACK buys nothing and the money stays the same.
        Phone.set( p, "money", 9000 );
        tuning( 1 );
        Phone.key( Phone.BACK );
        assertEquals( "option 0 is owned and option 1 locked", 41, Phone.screen() );
        assertEquals( 9000, Phone.num( p, "money" ) );
    }

    @Test
    public void theNextClassCarIsPaidWithTheOwnedCarTradedIn() throws Exception
    {
        Object p = profile( "ВАНЯ", 3, 0, 1500 );
        Phone.set( "SaveProfile", "current", p );
        Phone.set( Phone.menu(), "screenId", 26 );
        ( (int[])Phone.get( Phone.menu(), "selectedIndex" ) )[ 26 ] = 1;
        // FIRE, DOWN and FIRE from game menu item 1 open car purchase, screen 44.
        Phone.keys( Phone.FIRE, Phone.DOWN, Phone.FIRE );
        assertEquals( 44, Phone.screen() );
        // At level 3, car 2 is refused. Car 1 costs 1000 with car 0 traded in (1500 to 500), and
        // the purchase leads to screen 45.
        Phone.keys( Phone.RIGHT, Phone.RIGHT, Phone.BACK );
        assertEquals( "car 2 is not of this class", 44, Phone.screen() );
        Phone.keys( Phone.LEFT, Phone.BACK );
        assertEquals( 45, Phone.screen() );
        assertEquals( 1, Phone.num( p, "carId" ) );
        assertEquals( 500, Phone.num( p, "money" ) );

        // upgrades is the profile's own array, so the reset after buying shows through this local
        // reference.
        int[] upgrades = (int[])Phone.get( p, "upgrades" );
        upgrades[ 0 ] = upgrades[ 1 ] = upgrades[ 2 ] = 2;
        Phone.set( p, "level", 9 );
        Phone.set( p, "carId", 2 );
        Phone.set( p, "money", 45000 );
        // Car purchase opens on the owned car 2, so one RIGHT picks car 3. It costs 40000 net
        // (45000 to 5000) and resets every upgrade to -1.
        Phone.keys( Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.BACK );
        assertEquals( 3, Phone.num( p, "carId" ) );
        assertEquals( 5000, Phone.num( p, "money" ) );
        assertArrayEquals( new int[] { -1, -1, -1 }, upgrades );
    }

    @Test
    public void settingsAreKeptOnConfirmAndDroppedOnBack() throws Exception
    {
        // The settings are saved as {1, 1} first, so a later load shows whether the settings
        // screen saved its change.
        Phone.set( "SaveProfile", "settings", new int[] { 1, 1 } );
        Phone.call( "SaveProfile", "save" );
        // Item 3 opens settings, screen 4. LEFT turns entry 0 off and FIRE confirms, which returns
        // to 27 with sound off.
        Phone.keys( Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE );
        assertEquals( 4, Phone.screen() );
        Phone.keys( Phone.LEFT, Phone.FIRE );
        assertEquals( 27, Phone.screen() );
        assertArrayEquals( new int[] { 0, 1 }, (int[])Phone.get( "SaveProfile", "settings" ) );
        assertEquals( false, Phone.get( "Config", "soundEnabled" ) );
        // Overwriting with {1, 1} and loading gives {0, 1} back, so the confirm wrote to the
        // record store.
        Phone.set( "SaveProfile", "settings", new int[] { 1, 1 } );
        Phone.call( "SaveProfile", "load" );
        assertArrayEquals( "saved on confirm", new int[] { 0, 1 }, (int[])Phone.get( "SaveProfile", "settings" ) );

        // DOWN and LEFT change entry 1, but MENU leaves without keeping it: settings stay {0, 1}
        // and vibration stays on.
        Phone.keys( Phone.FIRE, Phone.DOWN, Phone.LEFT, Phone.MENU );
        assertEquals( 27, Phone.screen() );
        assertArrayEquals( new int[] { 0, 1 }, (int[])Phone.get( "SaveProfile", "settings" ) );
        assertEquals( true, Phone.get( "Config", "vibrationEnabled" ) );
    }
}
