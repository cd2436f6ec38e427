/*
 * Maps one input to one output, with kind choosing which mapping is used. Kinds 0, 1, 2, 4, 5, 6,
 * 7 and 8, and any kind above 28, cast the input to String and return "?" whatever its content.
 * Kind 3 returns a Boolean: whether a TextRecord's text is non-empty. Kinds 18 and 23 return a
 * record's value and detail. All other kinds read key?.value from one record type, so they return
 * null when the key is null. A wrong input type for the chosen kind fails with ClassCastException.
 */
package app.contacts

import records.BasicRecord
import records.CompactRecord
import records.DetailRecord
import records.LongRecord
import records.MediumRecord
import records.PlainRecord
import records.TextRecord
import records.ValueRecord
import records.WideRecord

import kotlin.jvm.functions.Function1

/**
 * kind is read on each invoke, so one instance always applies the same mapping.
 */
class MappingFunction(val kind: Int) : Function1<Any?, Any?> {

    /**
     * The result is typed Any?, so callers must cast it to the type their kind produces.
     */
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // The cast only checks the input's type; the "?" returned does not depend on the
                // string.
                p1 as String
                return "?"
            }
            1 -> {
                p1 as String
                return "?"
            }
            2 -> {
                p1 as String
                return "?"
            }
            3 -> {
                val record = p1 as TextRecord
                val value = record.text
                // Returns true exactly when text has at least one character; an empty string gives
                // false.
                return value.length > 0
            }
            4 -> {
                p1 as String
                return "?"
            }
            5 -> {
                p1 as String
                return "?"
            }
            6 -> {
                p1 as String
                return "?"
            }
            7 -> {
                p1 as String
                return "?"
            }
            8 -> {
                p1 as String
                return "?"
            }
            9 -> {
                val record = p1 as CompactRecord
                // The safe call returns null for a record without a key instead of throwing.
                return record.key?.value
            }
            10 -> {
                val record = p1 as WideRecord
                val value = record.key
                return value?.value
            }
            11 -> {
                val record = p1 as LongRecord
                val value = record.key
                return value?.value
            }
            12 -> {
                val record = p1 as ValueRecord
                val value = record.key
                return value?.value
            }
            13 -> {
                val record = p1 as BasicRecord
                val value = record.key
                return value?.value
            }
            14 -> {
                val record = p1 as MediumRecord
                val value = record.key
                return value?.value
            }
            15 -> {
                val record = p1 as TextRecord
                val value = record.key
                return value?.value
            }
            16 -> {
                val record = p1 as PlainRecord
                val value = record.key
                return value?.value
            }
            17 -> {
                val record = p1 as DetailRecord
                val value = record.key
                return value?.value
            }
            18 -> {
                // Unlike kinds 12 and 20, which read this record type's key, this returns the
                // record's value field directly.
                val record = p1 as ValueRecord
                val value = record.value
                return value
            }
            19 -> {
                val record = p1 as LongRecord
                val key = record.key
                return key?.value
            }
            20 -> {
                val record = p1 as ValueRecord
                val key = record.key
                return key?.value
            }
            21 -> {
                val record = p1 as PlainRecord
                val key = record.key
                return key?.value
            }
            22 -> {
                val record = p1 as CompactRecord
                val key = record.key
                return key?.value
            }
            23 -> {
                // Returns the detail field, while kinds 17 and 24 return the key's value for the
                // same record type.
                val record = p1 as DetailRecord
                val detail = record.detail
                return detail
            }
            24 -> {
                val record = p1 as DetailRecord
                val key = record.key
                return key?.value
            }
            25 -> {
                val record = p1 as TextRecord
                val key = record.key
                return key?.value
            }
            26 -> {
                val record = p1 as MediumRecord
                val key = record.key
                return key?.value
            }
            27 -> {
                val record = p1 as BasicRecord
                val key = record.key
                return key?.value
            }
            28 -> {
                val record = p1 as WideRecord
                val key = record.key
                return key?.value
            }
        }

        // Kinds with no branch reach this fallback, which throws ClassCastException if the input
        // is not a String.
        p1 as String
        return "?"
    }
}
