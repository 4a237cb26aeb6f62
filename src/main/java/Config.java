/**
 * Settings and the state one race shares between the menu, the scene and the racer.
 */
public final class Config
{
    /** Loading steps done so far; each loader adds 5. */
    public static int loadProgress;

    /** Road rows are drawn every rowStep pixels over the 50 rows below the horizon. */
    public static int rowStep = 5;
    public static int rowCount = 50 / rowStep;

    /** Sprite perspective: a row's size is scale * 10 + row * 2 * factor. */
    public static int scale = 10;
    public static int factor = 1;

    /** Lap length, stored by RoadScene.load. */
    public static short trackLength;
    public static short difficulty;
    public static short roadType;
    public static int levelOption;
    public static int racerCount;
    public static short topRoadWidth;
    public static short bottomRoadWidth;
    /** Half the width of each road row, nearest last. */
    public static int[] roadOffsets;

    public static int nextScreen;

    /** MenuScreen asks App for a race through this. */
    public static boolean raceRequested;
    public static boolean raceStarted;
    public static boolean raceOver;
    /** The pause menu is open. */
    public static boolean paused;
    /** The race is being driven: the racer takes the keys and steps each frame. */
    public static boolean racing;
    /** The racer's place, 1..racerCount. */
    public static int position;

    /** Set from SaveProfile.settings at start and by the settings screen. */
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static String[] musicFiles = { "music" };

    public static void setRoadOffsets( int[] offsets )
    {
        roadOffsets = offsets;
    }
}
