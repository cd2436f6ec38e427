/*
 * Deletes every raw contact whose contact id is in the given list, issuing one delete per chunk of
 * up to 900 ids and replying with null on success or with an error message if any delete throws.
 */
package app.contacts

import android.provider.ContactsContract
import app.channel.ChannelHandler
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

/** Deletes multiple contacts by their ids. */
class DeleteContactsHandler(context: Context, executor: ExecutorService) : ChannelHandler(context, executor) {


    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val idsRaw = call.argument<List<Any?>>("ids")!!
        // Non-string entries are dropped, so both an empty list and a list holding no strings
        // reply with success and delete nothing.
        val ids = idsRaw.filterIsInstance<String>()

        if (ids.isEmpty()) {
            sendSuccess(result, null)
            return
        }

        val cr = context.contentResolver

        try {
            // For example, 2000 ids become three deletes, with 900, 900 and 200 bound arguments.
            val batchSize = 900
            for (batch in ids.chunked(batchSize)) {
                val placeholders = batch.joinToString(",") { "?" }
                cr.delete(
                    ContactsContract.RawContacts.CONTENT_URI,
                    "${ContactsContract.RawContacts.CONTACT_ID} IN ($placeholders)",
                    batch.toTypedArray(),
                )
            }

            sendSuccess(result, null)
        } catch (e: Exception) {
            sendError("Failed to delete contacts: ${e.message}", result)
        }
    }
}
