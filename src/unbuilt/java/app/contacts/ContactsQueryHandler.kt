/*
 * Answers a contacts listing request: it reads properties, filter, account and limit from the
 * call, passes them to ContactBatches.queryContacts, and returns each contact as a map. Every
 * argument is optional. Missing properties become an empty set, non-string entries are dropped,
 * and an account is formed only when name and type are both non-empty.
 */
package app.contacts

import android.content.Context
import app.accounts.Account2
import app.channel.ChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class ContactsQueryHandler(ctx: Context, executor: ExecutorService) : ChannelHandler(ctx, executor) {
    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val propertiesList = call.argument<List<*>>("properties")
        val properties = propertiesList?.mapNotNull { it as? String }?.toSet() ?: emptySet()
        val filter = call.argument<Map<*, *>>("filter")
        val accountMap = call.argument<Map<*, *>>("account")
        val account = accountMap?.let {
            val name = it["name"] as? String
            val type = it["type"] as? String
            if (!name.isNullOrEmpty() && !type.isNullOrEmpty()) Account2(type, name) else null
        }
        val limit = call.argument<Int>("limit")

        val contacts = ContactBatches.queryContacts(context.contentResolver, properties, filter, account, limit)
        val dtos = contacts.map { it.toMap() }

        sendSuccess(result, dtos)
    }
}
