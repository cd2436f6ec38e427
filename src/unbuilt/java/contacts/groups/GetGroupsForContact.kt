/*
 * Handles a channel call that lists the groups a contact belongs to. It first reads group row ids
 * from the contact's group-membership data rows. It then queries the Groups table for those ids,
 * using the same auto-add, favorites, deleted and visibility filters as the group listing, sorted
 * by title. The returned groups carry no contact count.
 */
package contacts.groups

import accounts.Account2
import android.content.Context
import android.provider.ContactsContract
import app.channel.ChannelHandler
import channel.getStringOrNull
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import models.GroupInfo

class GetGroupsForContact(context: Context, executorService: ExecutorService) :
    ChannelHandler(context, executorService) {

    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val contactId = call.argument<String>("contactId")!!

        val contentResolver = context.contentResolver
        // Group row ids from the contact's group membership data rows
        val dataRows: List<String> =
            contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID),
                "${ContactsContract.Data.CONTACT_ID} = ? AND ${ContactsContract.Data.MIMETYPE} = ?",
                arrayOf(contactId, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE),
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    emptyList()
                } else {
                    buildList {
                        do {
                            // Reads DATA1, the column that GroupMembership.GROUP_ROW_ID names, so
                            // it matches the projection. Null values become empty strings and are
                            // filtered out below.
                            add(
                                cursor.getStringOrNull(
                                    ContactsContract.Data.DATA1,
                                ) ?: "",
                            )
                        } while (cursor.moveToNext())
                    }
                }.filter { it.isNotEmpty() }
            } ?: emptyList()

        val idList = dataRows
        val groups =
            if (idList.isEmpty()) {
                val emptyList: List<GroupInfo> = emptyList()
                emptyList
            } else {
                // One placeholder is made per id, so three ids give IN (?,?,?), bound in the same
                // order. Repeated ids, from several raw contacts in one group, still return that
                // group once.
                val placeholders = idList.joinToString(",") { "?" }
                contentResolver.query(
                    ContactsContract.Groups.CONTENT_URI,
                    arrayOf(
                        ContactsContract.Groups._ID,
                        ContactsContract.Groups.TITLE,
                        ContactsContract.Groups.ACCOUNT_TYPE,
                        ContactsContract.Groups.ACCOUNT_NAME,
                    ),
                    "${ContactsContract.Groups._ID} IN ($placeholders) AND ${ContactsContract.Groups.AUTO_ADD} = 0 " +
                        "AND ${ContactsContract.Groups.FAVORITES} = 0 " +
                        "AND ${ContactsContract.Groups.DELETED} = 0 " +
                        "AND ${ContactsContract.Groups.GROUP_VISIBLE} = 1",
                    idList.toTypedArray(),
                    ContactsContract.Groups.TITLE,
                )?.use { cursor ->
                    if (!cursor.moveToFirst()) {
                        // No matching rows, or a null cursor through the trailing emptyList(),
                        // both give an empty list.
                        emptyList()
                    } else {
                        buildList {
                            do {
                                // The account is set only when both the account type and the
                                // account name are non-null.
                                add(
                                    GroupInfo(
                                        id = cursor.getStringOrNull(ContactsContract.Groups._ID) ?: "",
                                        name = cursor.getStringOrNull(ContactsContract.Groups.TITLE) ?: "",
                                        account =
                                            cursor.getStringOrNull(ContactsContract.Groups.ACCOUNT_TYPE)?.let { type ->
                                                cursor.getStringOrNull(ContactsContract.Groups.ACCOUNT_NAME)?.let { name ->
                                                    Account2(type, name)
                                                }
                                            },
                                        contactCount = null,
                                    ),
                                )
                            } while (cursor.moveToNext())
                        }
                    }
                } ?: emptyList()
            }

        sendSuccess(
            result = result,
            value = groups.map { it.toMap() },
        )
    }
}
