/*
 * Replies to a method call with the account that ContactLookup finds through the content resolver,
 * sent as a map.
 */
package app.tasks

import app.channel.ChannelHandler
import app.components.ContactLookup
import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class GetCurrentAccountHandler(context: Context, executor: ExecutorService) : ChannelHandler(context, executor) {
    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val contentResolver = context.contentResolver
        val account = ContactLookup.findAccount(contentResolver)
        // When no account is found, the reply value is null instead of a map.
        sendSuccess(result, account?.toMap())
    }
}
