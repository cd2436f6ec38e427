package app.contacts

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.channel.ChannelHandler
import app.components.ContactLookup
import app.linking.Linking
import app.mapping.ContactMapper
import app.model.Contact
import app.operations.ContactOperations
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class ContactsUpdateHandler(ctx: Context, executor: ExecutorService) : ChannelHandler(ctx, executor) {
    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val contacts = call.argument<List<Map<*, *>>>("contacts")!!
        val contentResolver = context.contentResolver
        
        // Parse DTOs
        val contactDTOs = contacts.map { ContactMapper.fromMap(it) }
        // DTOs without an id are left out here but still reach the loop below.
        val contactIds = contactDTOs.mapNotNull { it.id }
        
        // Nothing to update without contact IDs
        if (contactIds.isEmpty()) {
            sendSuccess(result, null)
            return
        }

        // Validate metadata and get properties from metadata
        // All contacts must have the same properties in metadata for batching
        val allProperties = if (contactDTOs.isEmpty()) {
            emptySet()
        } else {
            val firstContactMetadata = contactDTOs.first().metadata
                ?: throw IllegalStateException(
                    "Contact must have metadata. " +
                    "Contact must be fetched using getContact() or getAllContacts() before updating."
                )

            val propertiesFromMetadata = firstContactMetadata.properties
            if (propertiesFromMetadata.isEmpty()) {
                throw IllegalStateException(
                    "Contact metadata contains no properties. " +
                    "Contact must be fetched with at least one property before updating."
                )
            }

            // Validate all other contacts have same properties in metadata
            for (contactDTO in contactDTOs.drop(1)) {
                val metadata = contactDTO.metadata
                    ?: throw IllegalStateException(
                        "Contact must have metadata. " +
                        "Contact must be fetched using getContact() or getAllContacts() before updating."
                    )
                
                val currentProperties = metadata.properties
                if (currentProperties.isEmpty()) {
                    throw IllegalStateException(
                        "Contact metadata contains no properties. " +
                        "Contact must be fetched with at least one property before updating."
                    )
                }
                if (currentProperties != propertiesFromMetadata) {
                    throw IllegalStateException(
                        "All contacts must have the same set of properties in metadata. " +
                        "All contacts must be fetched with the same properties parameter."
                    )
                }
            }
            propertiesFromMetadata
        }
        
        // Batch-fetch raw contact IDs for all contacts, in chunks of 900 IDs
        val rawContactsMap: Map<String, List<Long>> = if (contactIds.isEmpty()) {
            emptyMap()
        } else {
            // Each id is seeded with an empty list, so an id the loader finds nothing for stays
            // present and is caught by the empty-list check below.
            val rawContactIdsByContact = LinkedHashMap<String, MutableList<Long>>()
            for (id in contactIds) {
                rawContactIdsByContact[id] = ArrayList()
            }
            val rawContactLoader = RawContactLoader(contentResolver, rawContactIdsByContact, 1)
            if (contactIds.isNotEmpty()) {
                // Ids go to the loader 900 at a time, so 2000 ids make three calls of 900, 900 and
                // 200.
                for (chunk in contactIds.chunked(900)) {
                    rawContactLoader.invoke(chunk)
                }
            }
            rawContactIdsByContact
        }

        // Validate all contacts have raw contacts
        val contactsWithoutRawContacts = contactIds.filter { !rawContactsMap.containsKey(it) || rawContactsMap[it]!!.isEmpty() }
        if (contactsWithoutRawContacts.isNotEmpty()) {
            sendError("No raw contacts found for contact(s): ${contactsWithoutRawContacts.joinToString(", ")}", result)
            return
        }
        
        // Load the existing contacts for all IDs, in chunks of 900 IDs
        val existingContactsMap: Map<String, Contact> = if (contactIds.isEmpty()) {
            emptyMap()
        } else {
            val loadedContacts = LinkedHashMap<String, Contact>()
            val projection = ProjectionFactory.projection(allProperties)
            val needsRawContacts = ContactBatches.needsRawContacts(projection)
            val mimeTypes = ProjectionFactory.mimeTypes(allProperties)
            val contactRows = ContactBatches.queryContactRows(contentResolver, contactIds, allProperties, needsRawContacts)
            if (contactRows.isEmpty()) {
                emptyMap()
            } else {
                // The loader writes into loadedContacts; ids it never adds are reported as missing
                // below.
                val contactLoader = ContactBatchLoader(
                    projection,
                    needsRawContacts,
                    contentResolver,
                    allProperties,
                    mimeTypes,
                    contactRows,
                    rawContactsMap,
                    loadedContacts
                )
                if (contactIds.isNotEmpty()) {
                    for (chunk in contactIds.chunked(900)) {
                        contactLoader.invoke(chunk)
                    }
                }
                loadedContacts
            }
        }

        // Verify all requested IDs were found
        val missingIds = contactIds.filter { !existingContactsMap.containsKey(it) }
        if (missingIds.isNotEmpty()) {
            sendError("Contact(s) not found: ${missingIds.joinToString(", ")}", result)
            return
        }

        // Collect operations into a single batch for all contacts
        // Flatten operations from all contacts into one list, then batch with at most 200 ops
        var operations = ArrayList<ContentProviderOperation>()
        val photoUpdates = ArrayList<Pair<Long, ByteArray>>()
        // Contacts without an explicit photo whose existing contact had one
        val classificationCandidates = ArrayList<Pair<Long, List<Long>>>() // contactId -> rawIds
        var failed = false
        
        // Helper to send batch operations (only if we have operations and nothing failed yet)
        fun sendBatch() {
            // After a failure no later batch is applied, so sendError is sent only once. Each
            // 200-operation chunk is its own applyBatch call, so chunks applied before an
            // exception stay applied.
            if (operations.isNotEmpty() && !failed) {
                try {
                    // Split into chunks of at most 200 (a single contact may exceed it)
                    operations.chunked(200).forEach { batch ->
                        // applyBatch takes an ArrayList
                        contentResolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch))
                    }
                } catch (e: Exception) {
                    sendError("Failed to apply batch: ${e.message}", result)
                    failed = true
                }
                // The list is cleared even after a failure, so no operation is sent twice.
                operations = ArrayList()
            }
        }
        
        // Resolve default account once for new raw contact creation
        val defaultAccount = ContactLookup.defaultAccount(contentResolver)

        // First pass: build all operations for matched contacts
        for (contactDTO in contactDTOs) {
            if (failed) break
            
            // The `return` leaves invoke, not just the block. Operations already sent by sendBatch
            // for earlier contacts stay applied.
            val contactId = contactDTO.id ?: run {
                sendError("Contact ID is required for update", result)
                failed = true
                return
            }

            // Every non-null id passed the raw-contact and existence checks above, so both lookups
            // find an entry.
            val rawContactIds = rawContactsMap[contactId]!!
            val existingContact = existingContactsMap[contactId]!!

            // Upsert raw contact
            val primaryRawContactId = ContactLookup.upsertRawContact(contentResolver, existingContact, contactId, rawContactIds, ProviderJoiner(defaultAccount, 0))

            // Build operations for this contact
            val contactOperations = ContactOperations.buildOperations(contentResolver, existingContact, contactDTO, allProperties, primaryRawContactId)
            
            // If adding these operations would exceed 200, send current batch first
            if (operations.isNotEmpty() && operations.size + contactOperations.size > 200) {
                sendBatch()
                if (failed) break // sendBatch called sendError, stop processing
            }
            
            // Add operations to current batch
            operations.addAll(contactOperations)
            
            // Track photos to set after batch (operations must be applied first)
            // Explicit photo: written after the batch commit.
            // No explicit photo: if the existing contact had a photo, record its raw contacts.
            val photoDTO = contactDTO.photo
            // The full-size image takes precedence over the thumbnail.
            val photoData = photoDTO?.fullSize ?: photoDTO?.thumbnail
            if (photoData != null) {
                photoUpdates.add(Pair(primaryRawContactId, photoData))
            } else {
                val existingHadPhoto = existingContact.photo?.let { ph ->
                    ph.thumbnail != null || ph.fullSize != null
                } ?: false

                if (existingHadPhoto) {
                    // toLong throws NumberFormatException if the id is not numeric.
                    classificationCandidates.add(Pair(contactId.toLong(), rawContactIds))
                }
            }
        }
        
        // Send final batch if there are remaining operations
        sendBatch()
        if (failed) return
        
        // Second pass: update photos if any were provided (after all contact operations are done)
        if (photoUpdates.isNotEmpty()) {
            for ((rawContactId, photoData) in photoUpdates) {
                val photoUri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId),
                    ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY
                )
                
                // If the descriptor cannot be opened, this photo is skipped without an error.
                val photoAssetFile = contentResolver.openAssetFileDescriptor(photoUri, "rw")
                if (photoAssetFile != null) {
                    photoAssetFile.use { afd ->
                        afd.createOutputStream().use { os ->
                            os.write(photoData)
                        }
                    }
                }
            }
        }

        // Linked photo handling for contacts that had a photo but got no explicit one
        if (classificationCandidates.isNotEmpty()) {
            for ((candidateContactId, candidateRawContactIds) in classificationCandidates) {
                Linking.classifyAndFanOutPhotos(contentResolver, candidateContactId, candidateRawContactIds)
            }
        }

        // Success is sent only after all batches, photo writes and linked photo handling have
        // finished.
        sendSuccess(result, null)
    }
}
