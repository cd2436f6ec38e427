/*
 * Handles a channel call that renames a group by updating the title of the group row addressed by
 * its id, and reports an error when no row changes.
 */
package contacts.groups

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.channel.ChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class RenameGroup(context: Context, executorService: ExecutorService) :
    ChannelHandler(context, executorService) {

    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val groupId = call.argument<String>("groupId")!!
        val newName = call.argument<String>("name")!!

        val contentResolver = context.contentResolver

        // Appending the id to the Groups URI targets that single row, so the update needs no
        // selection.
        val uri = Uri.withAppendedPath(ContactsContract.Groups.CONTENT_URI, groupId)
        val values = ContentValues().apply {
            put(ContactsContract.Groups.TITLE, newName)
        }
        val rowsUpdated = contentResolver.update(uri, values, null, null)
        // Zero updated rows is reported as an error and returns early, so success is never sent as
        // well.
        if (rowsUpdated == 0) {
            sendError("Group not found or could not be updated", result)
            return
        }

        sendSuccess(result = result, value = null)
    }
}
