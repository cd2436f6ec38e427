/*
 * Replies to a method call with every account AccountManager reports for the context, each one
 * turned into a map of its type and name.
 */
package app.tasks

import android.accounts.AccountManager
import android.content.Context
import app.channel.ChannelHandler
import app.model.Account
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService

class GetAccountsHandler(context: Context, executor: ExecutorService) : ChannelHandler(context, executor) {
    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        // A device without accounts produces an empty list rather than null.
        val accounts = AccountManager.get(context).accounts.map { Account(it.type, it.name) }
        sendSuccess(result, accounts.map { a -> a.toMap() })
    }
}
