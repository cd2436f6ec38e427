/*
 * Handles a channel call that deletes one contact: it appends the id argument to the contacts
 * content URI, deletes that row through the content resolver and replies with a null success.
 */
package app.contacts

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import app.channel.ChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

/** Deletes a single contact by id. */
class DeleteContactHandler(context: Context, executor: ExecutorService) : ChannelHandler(context, executor) {

    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        // A missing id throws here, before any delete runs.
        val id = call.argument<String>("id")!!
        val cr = context.contentResolver
        cr.delete(
            Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
            null,
            null,
        )
        sendSuccess(result, null)
    }
}
