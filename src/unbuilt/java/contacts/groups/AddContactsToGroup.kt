/*
 * Handles a channel call that adds contacts to a group by inserting one group-membership data row
 * for each matching raw contact. It looks up the group to learn its account, finds each contact's
 * raw contacts in that account, and builds insert operations for them. It then applies those
 * operations through the content resolver in batches. A missing group, a missing account or a
 * contact with no matching raw contacts throws before any write happens. An empty id list skips
 * all queries and still reports success.
 */
package contacts.groups

import android.content.ContentProviderOperation
import android.content.Context
import android.content.OperationApplicationException
import android.provider.ContactsContract
import app.channel.ChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import app.components.ContactLookup
import queries.ContactMapper

class AddContactsToGroup(context: Context, executorService: ExecutorService) :
    ChannelHandler(context, executorService) {

    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val groupId = call.argument<String>("groupId")!!
        // Entries that are not strings are dropped silently, and a missing argument throws at the
        // !!.
        val contactIds = call.argument<Iterable<*>>("contactIds")!!
            .mapNotNull { it as? String }

        val contentResolver = context.contentResolver
        if (contactIds.isNotEmpty()) {
            val groupInfo = ContactMapper.getGroup(
                contentResolver = contentResolver,
                groupId = groupId,
                includeMembershipCount = false,
            ) ?: throw IllegalStateException("Group not found: $groupId")
            val groupAccount = groupInfo.account
                ?: throw IllegalStateException("Group has no account: $groupId")

            val operations = ArrayList<ContentProviderOperation>()
            contactIds.forEach { contactId ->
                // Only raw contacts belonging to the group's account can join the group
                val rawIds = ContactLookup.getRawContactIds(
                    account = groupAccount,
                    contentResolver = contentResolver,
                    contactId = contactId,
                )
                // If one contact has no raw contacts in the group's account, the whole call fails
                // before anything is applied, so no partial membership is written at this stage.
                if (rawIds.isEmpty()) {
                    throw IllegalStateException(
                        "No raw contacts found for contact: $contactId matching group account: " +
                            groupAccount.type + "/" +
                            groupAccount.name,
                    )
                }
                // A contact with several raw contacts in that account gets one membership row for
                // each raw contact.
                rawIds.forEach { rawId ->
                    operations.add(
                        ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                            .withValue(
                                ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                            )
                            .withValue(
                                ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID,
                                groupId,
                            )
                            .withYieldAllowed(true)
                            .build(),
                    )
                }
            }

            try {
                // Each batch is committed separately, so 450 operations run as 200, 200 and 50,
                // and a failure in a later batch leaves the earlier batches already applied.
                if (operations.isNotEmpty()) {
                    // Apply the operations in batches of 200
                    operations.chunked(200).forEach { batch ->
                        contentResolver.applyBatch(ContactsContract.AUTHORITY, ArrayList(batch))
                    }
                }
            } catch (e: OperationApplicationException) {
                // The provider failure is wrapped so it surfaces as IllegalStateException, like
                // the other failures in this handler.
                throw IllegalStateException("Failed to add contacts to group: ${e.message}", e)
            }
        }
        sendSuccess(result = result, value = null)
    }
}
