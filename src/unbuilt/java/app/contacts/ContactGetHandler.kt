/*
 * Reads a single-contact request from a Flutter method call, turns its loosely typed arguments
 * into typed values, and passes them to ContactBatches.queryContact. A found contact is returned
 * in its map form, and a null result becomes an error that names the id.
 */
package app.contacts

import android.content.Context
import app.accounts.Account2
import app.channel.ChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class ContactGetHandler(ctx: Context, executor: ExecutorService) : ChannelHandler(ctx, executor) {
    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        // A missing id makes the !! throw before any query runs.
        val id = call.argument<String>("id")!!
        val properties = call.argument<List<*>>("properties")
            ?.mapNotNull { it as? String }
            ?.toSet()
            ?: emptySet()
        val accountMap = call.argument<Map<*, *>>("account")
        val account = accountMap?.let {
            val name = it["name"] as? String
            val type = it["type"] as? String
            // An account is passed only when both name and type are non-empty; otherwise null is
            // passed, never a partial account. The constructor takes type before name.
            if (!name.isNullOrEmpty() && !type.isNullOrEmpty()) Account2(type, name) else null
        }
        // Ids come as Int or Long, as their size gives; any other element type is dropped without
        // an error.
        val rawContactIds = call.argument<List<*>>("rawContactIds")?.mapNotNull { (it as? Number)?.toLong() }
        val linked = call.argument<Boolean>("lookup") ?: false

        val contact = ContactBatches.queryContact(context.contentResolver, id, properties, account, rawContactIds, linked)
        if (contact != null) {
            sendSuccess(result, contact.toMap())
        } else {
            sendError("Contact with ID $id not found", result)
        }
    }
}
