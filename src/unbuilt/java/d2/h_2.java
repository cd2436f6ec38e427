/*
 * o maps a g_2 to an f_2, q takes an initial value and a Function2, and s and u each return an
 * h_2.
 */
package d2;

import kotlin.jvm.functions.Function2;

public interface h_2 {
    f_2 o(g_2 key);

    Object q(Object initial, Function2 operation);

    h_2 s(h_2 context);

    h_2 u(g_2 key);
}
