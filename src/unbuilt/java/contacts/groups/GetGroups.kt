/*
 * Handles a channel call that lists contact groups, optionally restricted to given accounts, and
 * returns them as maps sorted by title. It builds an SQL selection from the account filters plus
 * fixed conditions that leave out auto-add, favorites, deleted and invisible groups. It then
 * queries the Groups table and turns each row into a GroupInfo. When a count is requested, one
 * extra count query runs for each group.
 */
package contacts.groups

import accounts.Account2
import android.content.Context
import android.provider.ContactsContract
import arguments.booleanArgument
import app.channel.ChannelHandler
import channel.getStringOrNull
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import models.GroupInfo
import queries.ContactMapper

class GetGroups(context: Context, executorService: ExecutorService) :
    ChannelHandler(context, executorService) {

    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val rawAccounts = call.argument<List<*>>("accounts")
            ?.mapNotNull { it as? Map<*, *> }
        val accounts = rawAccounts?.mapNotNull { entry ->
            val name = entry["name"] as? String
            val type = entry["type"] as? String
            // Entries without both a non-empty name and a non-empty type are skipped. If every
            // entry is skipped, no account filter is applied at all, so groups from every account
            // come back.
            if (name.isNullOrEmpty() || type.isNullOrEmpty()) {
                null
            } else {
                Account2(type, name)
            }
        }
        val withContactCount = call.booleanArgument("withContactCount", false)

        val contentResolver = context.contentResolver
        val selectionParts = mutableListOf<String>()
        val selectionArgs = mutableListOf<String>()
        if (!accounts.isNullOrEmpty()) {
            // For two accounts this produces ((type = ? AND name = ?) OR (type = ? AND name = ?)).
            // The args are added as type1, name1, type2, name2, matching the placeholder order.
            selectionParts += "(" + accounts.joinToString(" OR ") {
                "(${ContactsContract.Groups.ACCOUNT_TYPE} = ? AND ${ContactsContract.Groups.ACCOUNT_NAME} = ?)"
            } + ")"
            accounts.forEach { account ->
                selectionArgs.add(account.type)
                selectionArgs.add(account.name)
            }
        }
        selectionParts += "${ContactsContract.Groups.AUTO_ADD} = 0"
        selectionParts += "${ContactsContract.Groups.FAVORITES} = 0"
        selectionParts += "${ContactsContract.Groups.DELETED} = 0"
        selectionParts += "${ContactsContract.Groups.GROUP_VISIBLE} = 1"

        // Every part is joined with AND, which is why the account clause is wrapped in parentheses
        // to keep its ORs together.
        val selection = selectionParts.joinToString(" AND ")
        val groups: List<GroupInfo> =
            contentResolver.query(
                ContactsContract.Groups.CONTENT_URI,
                arrayOf(
                    ContactsContract.Groups._ID,
                    ContactsContract.Groups.TITLE,
                    ContactsContract.Groups.ACCOUNT_TYPE,
                    ContactsContract.Groups.ACCOUNT_NAME,
                ),
                selection,
                selectionArgs.ifEmpty { null }?.toTypedArray(),
                ContactsContract.Groups.TITLE,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    // A cursor with no rows gives an empty list, and a null cursor falls through
                    // to the trailing emptyList().
                    emptyList()
                } else {
                    buildList {
                        do {
                            add(
                                GroupInfo(
                                    id = cursor.getStringOrNull(ContactsContract.Groups._ID) ?: "",
                                    name = cursor.getStringOrNull(ContactsContract.Groups.TITLE) ?: "",
                                    account = cursor.getStringOrNull(ContactsContract.Groups.ACCOUNT_TYPE)
                                        ?.let { type ->
                                            cursor.getStringOrNull(ContactsContract.Groups.ACCOUNT_NAME)?.let { name ->
                                                Account2(type, name)
                                            }
                                        },
                                    contactCount =
                                        if (withContactCount) {
                                            // This issues a separate count query for every group
                                            // row, so the cost grows with the number of groups
                                            // returned.
                                            ContactMapper.getContactCount(
                                                contentResolver = contentResolver,
                                                groupId = cursor.getStringOrNull(ContactsContract.Groups._ID) ?: "",
                                            )
                                        } else {
                                            null
                                        },
                                ),
                            )
                        } while (cursor.moveToNext())
                    }
                }
            } ?: emptyList()
        sendSuccess(
            result = result,
            value = groups.map { it.toMap() },
        )
    }
}
