/*
 * Drives the game from the game menu into a race and back out, pressing keys and reading fields by
 * reflection through Phone. The class setup launches the suite once and stops App's own loop, so
 * the game only advances when a test runs frames through key, Phone.frames, countdown or
 * untilMenu. Static game state carries over from one test to the next. For that reason career
 * resets the profile list and the menu before each test, and makes a fresh level-0 career profile
 * the current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** From the menu to a race and back, through App's frames. */
public class FlowTest
{
    /**
     * Runs once for the class, so all tests share one emulator and MIDlet. After takeOverFrames,
     * nothing moves unless a test runs a frame.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        Phone.takeOverFrames();
    }

    /**
     * The career profile made in career. The tests read its money, level and racesPlayed to see
     * what a race paid or counted.
     */
    private Object profile;

    @Before
    public void career() throws Exception
    {
        // Clearing the count first makes ProfileTest.profile put the new profile in slot 0, so
        // currentIndex below works out as 1 - 1 = 0.
        Phone.set( "SaveProfile", "profileCount", 0 );
        profile = ProfileTest.profile( "ГОНЩИК", 0, 0, 0 );
        Phone.set( "SaveProfile", "current", profile );
        Phone.set( "SaveProfile", "currentIndex", Phone.num( "SaveProfile", "profileCount" ) - 1 );
        // Opens the game menu (26) on its first item, whatever the previous test left selected.
        Phone.set( Phone.menu(), "screenId", 26 );
        ( (int[])Phone.get( Phone.menu(), "selectedIndex" ) )[ 26 ] = 0;
    }

    /** Presses a key and runs the frames that act on it. */
    static void key( int code ) throws Exception
    {
        // The game's loop is stopped, so only these frames act on the key: two run while it is
        // held and two after it is let go.
        Phone.press( code );
        Phone.frames( 2 );
        Phone.release( code );
        Phone.frames( 2 );
    }

    @Test
    public void aWonCareerRacePaysThePrizeAndRaisesTheLevel() throws Exception
    {
        // The first FIRE goes from the game menu to screen 47. The second starts the race, which
        // shows as App's pauseMenu being set.
        key( Phone.FIRE );
        assertEquals( 47, Phone.screen() );
        key( Phone.FIRE );
        assertTrue( Phone.get( Phone.app(), "pauseMenu" ) != null );
        Phone.countdown();
        // A driven win ends on screen 38. The profile shows money 0 to 1000, level 0 to 1 and
        // racesPlayed 0 to 1.
        Driver.race( 6000 );
        assertEquals( 38, Phone.screen() );
        assertEquals( 1000, Phone.num( profile, "money" ) );
        assertEquals( 1, Phone.num( profile, "level" ) );
        assertEquals( 1, Phone.num( profile, "racesPlayed" ) );
    }

    @Test
    public void aLostRaceOffersTheSameRaceAgainOrTheGameMenu() throws Exception
    {
        key( Phone.FIRE );
        key( Phone.FIRE );
        Phone.countdown();
        // A racer who does not drive loses once the opponents have all driven the race.
        Phone.untilMenu( 10000 );
        // untilMenu stops once pauseMenu is null or after 10000 frames. The loss leads to screen
        // 28 and leaves level and money at 0.
        assertEquals( 28, Phone.screen() );
        assertEquals( 0, Phone.num( profile, "level" ) );
        assertEquals( 0, Phone.num( profile, "money" ) );

        // FIRE on the first item of 28 restarts the same race, and racesPlayed reaches 2: the lost
        // race and the retry both count.
        key( Phone.FIRE );
        assertTrue( Phone.get( Phone.app(), "pauseMenu" ) != null );
        assertEquals( 2, Phone.num( profile, "racesPlayed" ) );
        Phone.countdown();
        leave();

        // Screen 28 is set again by hand. Its second item leads to the game menu with no race
        // under way.
        Phone.set( Phone.menu(), "screenId", 28 );
        key( Phone.DOWN );
        key( Phone.FIRE );
        assertEquals( 26, Phone.screen() );
        assertEquals( null, Phone.get( Phone.app(), "pauseMenu" ) );
    }

    /** Leaves the race from the pause menu: F1, then da. */
    static void leave() throws Exception
    {
        // MENU opens the pause menu, LEFT selects da (showDa true) and FIRE confirms it.
        key( Phone.MENU );
        key( Phone.LEFT );
        key( Phone.FIRE );
    }

    @Test
    public void thePauseMenuStopsTheClockAndDaLeavesTheRace() throws Exception
    {
        key( Phone.FIRE );
        key( Phone.FIRE );
        Phone.countdown();
        // Kept to read its elapsedOffset and to tell it apart from the RoadScene of the second
        // race.
        Object scene = Phone.get( "RoadScene", "instance" );
        key( Phone.MENU );
        assertEquals( true, Phone.get( "Config", "paused" ) );
        assertEquals( false, Phone.get( "Screen", "showDa" ) );
        // Half a second passes on the wall clock while paused. The later check that elapsedOffset
        // is at least 500 shows that paused time is kept out of the race clock.
        Thread.sleep( 500 );
        key( Phone.LEFT );
        assertEquals( true, Phone.get( "Screen", "showDa" ) );
        // RIGHT moves the choice off da, so this FIRE resumes the race instead of leaving it.
        key( Phone.RIGHT );
        key( Phone.FIRE );
        assertEquals( false, Phone.get( "Config", "paused" ) );
        Phone.frames( 1 );
        assertTrue( (Long)Phone.get( scene, "elapsedOffset" ) >= 500 );

        leave();
        assertEquals( null, Phone.get( Phone.app(), "pauseMenu" ) );
        assertEquals( 26, Phone.screen() );
        assertEquals( 0, Phone.num( profile, "level" ) );
        key( Phone.FIRE );
        key( Phone.FIRE );
        // A new RoadScene instance, with raceStarted false, shows that the next race starts from
        // its countdown.
        assertTrue( "a second race starts with its own countdown", Phone.get( "RoadScene", "instance" ) != scene );
        assertEquals( false, Phone.get( "Config", "raceStarted" ) );
        Phone.countdown();
        leave();
    }

    @Test
    public void theNextRaceNeedsACarOfItsClass() throws Exception
    {
        // At level 3 with car 0, the second FIRE leads to screen 48 instead of a race: nothing is
        // requested or counted.
        Phone.set( profile, "level", 3 );
        key( Phone.FIRE );
        key( Phone.FIRE );
        assertEquals( 48, Phone.screen() );
        assertEquals( false, Phone.get( "Config", "raceRequested" ) );
        assertEquals( 0, Phone.num( profile, "racesPlayed" ) );
    }

    @Test
    public void aQuickRaceOpensCarsAndTracksByTheBestProfileAndCountsForNone() throws Exception
    {
        // The quick race starts from the main menu (27) on its first item.
        Phone.set( Phone.menu(), "screenId", 27 );
        ( (int[])Phone.get( Phone.menu(), "selectedIndex" ) )[ 27 ] = 0;
        // As after a fresh start, before any way has led to the game menu.
        ( (int[])Phone.get( Phone.menu(), "returnScreen" ) )[ 26 ] = 0;
        key( Phone.FIRE );
        // Screen 18 picks the car and 19 the track. A locked choice keeps FIRE on the same screen.
        assertEquals( 18, Phone.screen() );
        key( Phone.RIGHT );
        key( Phone.FIRE );
        assertEquals( "car 1 needs a profile at level 3", 18, Phone.screen() );
        key( Phone.LEFT );
        key( Phone.FIRE );
        assertEquals( 19, Phone.screen() );
        key( Phone.RIGHT );
        key( Phone.RIGHT );
        key( Phone.RIGHT );
        key( Phone.FIRE );
        assertEquals( "track 4 needs a profile at level 12", 19, Phone.screen() );
        key( Phone.LEFT );
        key( Phone.FIRE );
        // currentIndex -1 shows that no career profile is in use. Three RIGHTs and a LEFT pick
        // track index 2, which races as road type 3.
        assertEquals( -1, Phone.num( "SaveProfile", "currentIndex" ) );
        assertEquals( 3, Phone.num( Phone.get( "RoadScene", "instance" ), "roadType" ) );
        assertEquals( 11, Phone.num( Phone.get( "SaveProfile", "quickRaceProfile" ), "level" ) );
        Phone.countdown();
        leave();
        assertEquals( 26, Phone.screen() );
        key( Phone.MENU );
        assertEquals( "leaving a quick race leads back to the main menu", 27, Phone.screen() );
        // Three FIREs repeat the quick race with the selections left as they were. After it, the
        // career profile's racesPlayed is still 0.
        key( Phone.FIRE );
        key( Phone.FIRE );
        key( Phone.FIRE );
        Phone.countdown();
        Driver.race( 6000 );
        assertEquals( 28, Phone.screen() );
        assertEquals( 0, Phone.num( profile, "racesPlayed" ) );
    }
}
