/*
 * Handles a channel call that fetches one group by id, optionally with its member count, and
 * returns it in map form.
 */
package contacts.groups

import android.content.Context
import arguments.booleanArgument
import app.channel.ChannelHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import queries.ContactMapper

class GetGroup(context: Context, executorService: ExecutorService) :
    ChannelHandler(context, executorService) {

    override fun invoke(call: MethodCall, result: MethodChannel.Result) {
        val groupId = call.argument<String>("groupId")!!
        val contactCount = call.booleanArgument("withContactCount", false)

        val contentResolver = context.contentResolver
        val group = ContactMapper.getGroup(contentResolver, groupId, contactCount)
        // A missing group is reported as a successful null, not as an error.
        sendSuccess(result = result, value = group?.toMap())
    }
}
