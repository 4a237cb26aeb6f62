/**
 * One car or opponent in the back-to-front drawing order.
 */
public final class Slot
{
    public int index;
    /** 1 for a vehicle item, 2 for an opponent. */
    public int kind;
    /** Index into RoadScene.vehicles or RoadScene.opponents. */
    public int group;
    /** The item within its group. */
    public int item;
    /** Track position, the larger the farther. */
    public int depth;
}
