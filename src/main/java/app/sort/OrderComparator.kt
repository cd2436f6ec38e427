/*
 * Compares values by their natural Comparable order, ascending when order is 0 and descending for
 * any other value, with one shared instance of each direction in the companion.
 */
package app.sort

class OrderComparator(val order: Int) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int = when (order) {
        0 -> {
            @Suppress("UNCHECKED_CAST")
            (a as Comparable<Any>).compareTo(b as Comparable<Any>)
        }
        else -> {
            @Suppress("UNCHECKED_CAST")
            (b as Comparable<Any>).compareTo(a as Comparable<Any>)
        }
    }


    /**
     * Returns the opposite shared instance instead of wrapping this comparator.
     */
    override fun reversed(): Comparator<Any?> = when (order) {
        0 -> descending
        else -> ascending
    }

    companion object {
        @JvmField
        val ascending = OrderComparator(0)

        @JvmField
        val descending = OrderComparator(1)
    }
}
