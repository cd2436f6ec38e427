/*
 * Inserts one contact in stages. It maps the channel argument to a contact and picks the given
 * account or the default one. It then applies the raw-contact insert batch and looks up the
 * contact id the provider linked to the new raw contact. Next it applies one follow-up update
 * keyed by that id and writes any photo bytes to the raw contact's display photo. It replies with
 * the contact id as a string.
 */
package app.contacts

import accounts.Account2
import android.content.Context
import android.content.ContentUris
import android.net.Uri
import android.provider.ContactsContract
import app.channel.ChannelHandler
import app.channel.CursorUtils
import app.components.ContactLookup
import batch.BatchApplier
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import mapping.ContactMapper
import operations.ContactOperations
import java.util.concurrent.ExecutorService

/** Inserts a single contact and returns the inserted contact id. */
class InsertContactHandler(context: Context, executor: ExecutorService) : ChannelHandler(context, executor) {

    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val contactMap = call.argument<Map<String, Any?>>("contact")!!
        val contact = ContactMapper.fromMap(contactMap)

        val accountMap = call.argument<Map<String, Any?>>("account")
        val accountName = accountMap?.get("name") as? String
        val accountType = accountMap?.get("type") as? String
        // Name and type must both be non-empty; otherwise the whole account argument is ignored
        // and the default account is used.
        val explicitAccount = if (!accountName.isNullOrEmpty() && !accountType.isNullOrEmpty()) {
            Account2(accountType, accountName)
        } else {
            null
        }

        val cr = context.contentResolver
        val account = explicitAccount ?: ContactLookup.defaultAccount(cr)

        // The zeros take the places where the multi-contact handler passes its batch offset and
        // current operation count; here the batch starts empty.
        val rawInsertOps = ContactOperations.insertOperations(contact, account, 0, 0, null)
        val rawResults = BatchApplier.applyAll(cr, rawInsertOps)
        // The first result's URI is taken as the new raw contact; a null URI throws, and parseId
        // reads the id from its last path segment.
        val rawUri = rawResults[0].uri!!
        val rawId = ContentUris.parseId(rawUri)

        // Look up the contact id that ContactsProvider assigned to this raw contact.
        val contactId = cr.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(ContactsContract.RawContacts.CONTACT_ID),
            "${ContactsContract.RawContacts._ID} = ?",
            arrayOf(rawId.toString()),
            null,
        )?.use { c ->
            if (c.moveToFirst()) CursorUtils.getLongOrNull(c, ContactsContract.RawContacts.CONTACT_ID) else null
        }

        // A null here covers a null cursor, no matching row and a null CONTACT_ID column alike.
        if (contactId == null) {
            sendError("Failed to get contact ID after creation", result)
            return
        }

        // Second batch: the follow-up operation keyed by the contact id
        val contactIdOp = ContactOperations.updateOperation(contactId, contact)
        // A null operation skips this step; chunking a single operation by 200 always yields one
        // batch.
        if (contactIdOp != null) {
            for (batch in listOf(contactIdOp).chunked(200)) {
                cr.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch))
            }
        }

        // Write the photo (if any)
        val photoData = contact.contactPhoto
        // Primary bytes win, and fallback is used only when primary is null.
        val bytes = photoData?.primary ?: photoData?.fallback
        if (bytes != null) {
            val rawContactUri = ContentUris.withAppendedId(
                ContactsContract.RawContacts.CONTENT_URI,
                rawId,
            )
            val photoUri = Uri.withAppendedPath(
                rawContactUri,
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY,
            )
            // Opening in read-write mode gives an output stream onto the raw contact's display
            // photo; a null descriptor skips the photo without an error.
            cr.openAssetFileDescriptor(photoUri, "rw")
                ?.use { afd ->
                    afd.createOutputStream().use { os ->
                        os.write(bytes)
                    }
                }
        }

        // The reply carries the aggregated contact id, not the raw contact id.
        sendSuccess(result, contactId.toString())
    }
}
