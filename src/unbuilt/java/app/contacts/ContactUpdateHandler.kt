/*
 * Updates one contact in the device contacts provider from a map sent over the channel. It parses
 * the map into a DTO, requires the DTO's id and the property set in its metadata, then finds the
 * contact's raw contacts and reloads the stored contact with those properties. ContactOperations
 * builds provider operations from the stored contact and the DTO, and these are applied in
 * batches. A photo in the DTO is then written to the primary raw contact; if the DTO has none and
 * the stored contact had a photo, the linked photo handling runs instead. The steps depend on this
 * order, because later steps use the raw ids and the primary raw id found earlier.
 */
package app.contacts

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.channel.ChannelHandler
import app.components.ContactLookup
import app.linking.Linking
import app.mapping.ContactMapper
import app.operations.ContactOperations
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class ContactUpdateHandler(ctx: Context, executor: ExecutorService) : ChannelHandler(ctx, executor) {
    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val contactMap = call.argument<Map<*, *>>("contact")!!
        val contactDTO = ContactMapper.fromMap(contactMap)

        // A DTO without an id is answered with an error, whereas missing metadata or an empty
        // property set below throws instead.
        val contactId = contactDTO.id ?: run {
            sendError("Contact ID is required for update", result)
            return
        }

        // Validate metadata and get properties from it
        val metadata = contactDTO.metadata
            ?: throw IllegalStateException(
                "Contact must have metadata. " +
                "Contact must be fetched using getContact() or getAllContacts() before updating."
            )

        val properties = metadata.properties
        if (properties.isEmpty()) {
            throw IllegalStateException(
                "Contact metadata contains no properties. " +
                "Contact must be fetched with at least one property before updating."
            )
        }

        val contentResolver = context.contentResolver

        val rawContactIds = ContactLookup.findRawContacts(null, contentResolver, contactId)
        if (rawContactIds.isEmpty()) {
            sendError("No raw contacts found for contact: $contactId", result)
            return
        }

        // The stored contact is read with only the metadata properties, no account and linked off,
        // so it matches the property set that buildOperations is given next.
        val existingContact = ContactBatches.queryContact(
            contentResolver,
            contactId,
            properties,
            null,
            rawContactIds,
            false
        )

        if (existingContact == null) {
            sendError("Contact not found: $contactId", result)
            return
        }

        val primaryRawContactId = ContactLookup.upsertRawContact(contentResolver, existingContact, contactId, rawContactIds, ProviderJoiner(contentResolver, 1))

        val operations = ContactOperations.buildOperations(contentResolver, existingContact, contactDTO, properties, primaryRawContactId)

        if (operations.isNotEmpty()) {
            // Each chunk is a separate applyBatch call; for example, 450 operations become batches
            // of 200, 200 and 50.
            operations.chunked(200).forEach { batch ->
                contentResolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch))
            }
        }

        // Apply photo if explicitly provided in the update DTO.
        val photoData = contactDTO.photo?.fullSize ?: contactDTO.photo?.thumbnail
        if (photoData != null) {
            val photoUri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, primaryRawContactId),
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
            )
            // A null descriptor skips the write, and the method still ends with the final success
            // call.
            val photoAssetFile = contentResolver.openAssetFileDescriptor(photoUri, "rw")
            if (photoAssetFile != null) {
                photoAssetFile.use { afd ->
                    afd.createOutputStream().use { os -> os.write(photoData) }
                }
                sendSuccess(result, null)
                // Returning here stops the final sendSuccess from answering the same result a
                // second time.
                return
            }
        } else {
            // No explicit photo: if the existing contact had a photo, pass its raw contacts
            // to the linked photo handling.
            val hasExistingPhoto = existingContact.photo?.let { ph ->
                ph.thumbnail != null || ph.fullSize != null
            } ?: false

            if (hasExistingPhoto) {
                // The contact id must be numeric here, or toLong throws.
                Linking.classifyAndFanOutPhotos(contentResolver, contactId.toLong(), rawContactIds)
            }
        }

        sendSuccess(result, null)
    }
}
