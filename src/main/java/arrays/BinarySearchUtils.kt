/*
 * Provides shared empty arrays and binary searches over the first size elements of ascending int
 * and long arrays. A hit returns the index of the key, and a miss returns a negative value that
 * encodes where the key would be inserted.
 */
package arrays

object BinarySearchUtils {
    @JvmField
    val EMPTY_INT_ARRAY = IntArray(0)

    @JvmField
    val EMPTY_LONG_ARRAY = LongArray(0)

    @JvmField
    val EMPTY_OBJECT_ARRAY = arrayOf<Any>()

    // Returns the index of key, or the bitwise complement of the insertion point.
    @JvmStatic
    fun binarySearchInt(array: IntArray, size: Int, key: Int): Int {
        var high = size - 1
        var low = 0
        while (low <= high) {
            // ushr 1 halves the sum as unsigned, so a sum above Int.MAX_VALUE still gives a valid
            // midpoint.
            val mid = (low + high) ushr 1
            val midVal = array[mid]
            if (midVal < key) {
                low = mid + 1
                continue
            }
            if (midVal <= key) {
                return mid
            }
            high = mid - 1
        }
        // Searching 25 in [10, 20, 30] ends with low = 2 and returns -3, and calling inv() on that
        // result gives back the insertion point 2.
        return low.inv()
    }

    @JvmStatic
    fun binarySearchLong(array: LongArray, size: Int, key: Long): Int {
        var high = size - 1
        var low = 0
        while (low <= high) {
            val mid = (low + high) ushr 1
            val midVal = array[mid]
            if (midVal < key) {
                low = mid + 1
                continue
            }
            if (midVal <= key) {
                return mid
            }
            high = mid - 1
        }
        return low.inv()
    }
}
