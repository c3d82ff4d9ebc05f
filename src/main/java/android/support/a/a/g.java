package android.support.a.a;

/**
 * Element type of GameRenderer's texture slots, which are only ever emptied; it holds nothing.
 */
public class g {
}
