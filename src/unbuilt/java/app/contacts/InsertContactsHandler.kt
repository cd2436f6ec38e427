/*
 * Inserts a list of contacts in batches of about 200 provider operations. Each contact's insert
 * operations are appended to pendingOperations, with batchIndices recording where they start,
 * batchContacts holding the contact and photoData holding its photo by batch position. When the
 * next contact would push a non-empty batch past 200, the nested applyBatch runs first. applyBatch
 * applies the inserts, maps raw ids to contact ids, applies follow-up updates, writes photos,
 * collects the contact ids and clears the four lists. An unresolved contact id sends an error and
 * sets aborted, which stops further batches and suppresses the success reply.
 */
package app.contacts

import accounts.Account2
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.channel.ChannelHandler
import app.channel.CursorUtils
import app.components.ContactLookup
import batch.BatchApplier
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import mapping.ContactMapper
import model.Contact
import operations.ContactOperations
import java.util.concurrent.ExecutorService

class InsertContactsHandler(context: Context, executor: ExecutorService) : ChannelHandler(context, executor) {

    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val list = call.argument<List<Map<String, Any?>>>("contacts")!!
        val contentResolver = context.contentResolver
        val contactList = list.map { m -> ContactMapper.fromMap(m) }

        val accountMap = call.argument<Map<String, Any?>>("account")
        val accountName = accountMap?.get("name") as? String
        val accountType = accountMap?.get("type") as? String

        // The account is resolved once and shared by every contact in the call.
        val account = if (!accountName.isNullOrEmpty() && !accountType.isNullOrEmpty()) {
            Account2(accountType, accountName)
        } else {
            ContactLookup.defaultAccount(contentResolver)
        }

        // Contact ids for the reply, in input order across all batches.
        val ids = ArrayList<String>()
        val pendingOperations = ArrayList<ContentProviderOperation>()
        val batchIndices = ArrayList<Int>() // index in pendingOperations where each contact's ops start
        val photoData = ArrayList<Pair<Int, ByteArray>>() // batchIndex, photoData
        val batchContacts = ArrayList<Contact>()   // contacts in current batch (for ID linking after insert)
        val placeholder: (Any?) -> String = { "?" }

        // Guards both applyBatch and the outer loop so that exactly one reply, error or success,
        // is sent.
        var aborted = false

        fun applyBatch() {
            // With an empty input list nothing is applied, and the success reply carries an empty
            // list.
            if (pendingOperations.isEmpty() || aborted) return

            // Apply the raw contact insert operations
            val insertResults = BatchApplier.applyAll(contentResolver, pendingOperations)

            // Extract raw contact IDs from insert results
            val rawIds = batchIndices.map { idx ->
                val rawUri = insertResults[idx].uri!!
                // Each contact's start index selects the insert result whose URI holds its raw id;
                // a null URI there throws.
                ContentUris.parseId(rawUri)
            }

            // Query for contact IDs from raw contacts
            val contactIdsMap: Map<Long, Long> = if (rawIds.isNotEmpty()) {
                val contactsQueryUri = ContactsContract.RawContacts.CONTENT_URI
                val projection = arrayOf(
                    ContactsContract.RawContacts._ID,
                    ContactsContract.RawContacts.CONTACT_ID,
                )
                // One placeholder per raw id, so three ids give IN (?,?,?).
                val selection = "${ContactsContract.RawContacts._ID} IN (${rawIds.joinToString(",") { "?" }})"
                val selectionArgs = rawIds.map { it.toString() }.toTypedArray()

                val cursor = contentResolver.query(contactsQueryUri, projection, selection, selectionArgs, null)

                cursor?.use { c ->
                    val rows: List<Pair<Long, Long>?> = if (c.moveToFirst()) {
                        buildList {
                            do {
                                val rawId = CursorUtils.getLongOrNull(c, ContactsContract.RawContacts._ID)
                                // A row with a null raw id or contact id becomes null and is
                                // filtered out below, so that raw id counts as missing.
                                val contactId = if (rawId != null) CursorUtils.getLongOrNull(c, ContactsContract.RawContacts.CONTACT_ID) else null
                                add(if (rawId != null && contactId != null) Pair(rawId, contactId) else null)
                            } while (c.moveToNext())
                        }
                    } else {
                        emptyList()
                    }
                    rows.filterNotNull().toMap()
                } ?: emptyMap()
            } else {
                emptyMap()
            }

            // A null cursor yields an empty map, so in that case every raw id counts as missing.
            val missingIds = rawIds.count { !contactIdsMap.containsKey(it) }
            if (missingIds > 0) {
                sendError("Failed to get contact IDs for $missingIds raw contact(s)", result)
                // Inserts already applied in this and earlier batches stay in place; the flag
                // stops the loop and the final success reply.
                aborted = true
                return
            }

            // Pair each contact in the batch with its raw contact ID
            val linkedContactData = batchContacts.zip(rawIds)

            // Second batch: one follow-up operation per contact, keyed by its contact ID
            val dataOperations = linkedContactData.mapNotNull { (contact, rawId) ->
                ContactOperations.updateOperation(contactIdsMap[rawId]!!, contact)
            }

            // Each contact yields at most one update, applied in chunks of 200.
            if (dataOperations.isNotEmpty()) {
                for (batch in dataOperations.chunked(200)) {
                    contentResolver.applyBatch(
                        ContactsContract.AUTHORITY,
                        ArrayList(batch),
                    )
                }
            }

            // Write contact photos
            for ((batchIndex, photoDataBytes) in photoData) {
                // batchIndex is the contact's position in batchContacts, which matches its
                // position in rawIds because both lists grow in the same order.
                val rawId = rawIds[batchIndex]
                val rawContactUri = ContentUris.withAppendedId(
                    ContactsContract.RawContacts.CONTENT_URI,
                    rawId,
                )
                val photoUri = Uri.withAppendedPath(
                    rawContactUri,
                    ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY,
                )

                // A null descriptor skips that photo silently.
                contentResolver.openAssetFileDescriptor(photoUri, "rw")?.use { afd ->
                    afd.createOutputStream().use { outputStream ->
                        outputStream.write(photoDataBytes)
                    }
                }
            }

            // Ids are added only once this batch has finished; clearing the lists makes the next
            // contact start a fresh batch at offset 0.
            ids.addAll(rawIds.map { contactIdsMap[it]!!.toString() })
            pendingOperations.clear()
            batchIndices.clear()
            photoData.clear()
            batchContacts.clear()
        }

        for (contact in contactList) {
            if (aborted) break

            // The generated operations are positioned relative to the operations already pending
            // in this batch.
            val batchOffset = pendingOperations.size
            val contactOperations = ContactOperations.insertOperations(
                contact,
                account,
                batchOffset,
                pendingOperations.size,
                placeholder,
            )

            // A contact is never split across batches, and an empty batch always accepts it even
            // past 200. Example: with 180 operations pending and 30 new ones, 210 exceeds 200, so
            // the 180 are applied first.
            if (pendingOperations.isNotEmpty() && pendingOperations.size + contactOperations.size > 200) {
                applyBatch()
                if (aborted) break

                // Re-build operations relative to the fresh batch.
                val newOffset = pendingOperations.size
                // applyBatch has cleared the lists, so the operations are rebuilt with offset 0
                // for the new batch.
                val reAccountOperations = ContactOperations.insertOperations(contact, account, newOffset, pendingOperations.size, placeholder)
                batchIndices.add(newOffset)
                pendingOperations.addAll(reAccountOperations)
                batchContacts.add(contact)
                val photoBytes = contact.contactPhoto?.primary ?: contact.contactPhoto?.fallback
                // After a flush this contact is the only entry in batchContacts, so its photo
                // index is 0.
                if (photoBytes != null) photoData.add(Pair(batchContacts.size - 1, photoBytes))
                continue
            }

            batchIndices.add(batchOffset)
            pendingOperations.addAll(contactOperations)
            batchContacts.add(contact)

            // Photo entries are keyed by the contact's position in the current batch.
            val photoBytes = contact.contactPhoto?.primary ?: contact.contactPhoto?.fallback
            if (photoBytes != null) photoData.add(Pair(batchContacts.size - 1, photoBytes))
        }

        // Applies the last partial batch; this returns at once if already aborted.
        applyBatch()

        // After an abort the error reply has already been sent.
        if (!aborted) {
            sendSuccess(result, ids)
        }
    }
}
