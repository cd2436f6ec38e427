/*
 * Holds one shared instance in the static field x, usable wherever a g_2 is expected.
 */
package d2;

public final class d_2 implements g_2 {
    public static final d_2 x = new d_2();
}
