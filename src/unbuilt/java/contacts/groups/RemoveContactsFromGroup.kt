/*
 * Handles a channel call that removes contacts from a group by deleting their group-membership
 * data rows for that group id, matched by contact id, in a single delete.
 */
package contacts.groups

import android.content.Context
import android.provider.ContactsContract
import app.channel.ChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class RemoveContactsFromGroup(context: Context, executorService: ExecutorService) :
    ChannelHandler(context, executorService) {

    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val groupId = call.argument<String>("groupId")!!
        val contactIds = call.argument<Iterable<*>>("contactIds")!!
            .mapNotNull { it as? String }

        val contentResolver = context.contentResolver
        // The placeholders line up with the args: the mimetype, the group id, then one ? per
        // contact id, so two ids give IN (?,?). Success is sent whatever number of rows were
        // deleted.
        contentResolver.delete(
            ContactsContract.Data.CONTENT_URI,
            "${ContactsContract.Data.MIMETYPE} = ? AND " +
                "${ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID} = ? AND " +
                "${ContactsContract.Data.CONTACT_ID} IN (${contactIds.joinToString(",") { "?" }})",
            arrayOf(
                ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                groupId,
                *contactIds.toTypedArray(),
            ),
        )
        sendSuccess(result = result, value = null)
    }
}
