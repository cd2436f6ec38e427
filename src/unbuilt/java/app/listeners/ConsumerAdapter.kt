/*
 * Implements several unrelated Consumer callbacks in one class, with kind choosing the branch and
 * target and extra cast to what that branch needs. Kind 0 releases a Surface and its
 * SurfaceTexture, kind 1 undoes ChannelTask kind 2, and any other kind refreshes a
 * ConfigListener's combiner on a configuration change.
 */
package app.listeners

import app.camera.CameraSurfaceSession
import app.camera.SurfaceProvider
import app.config.ConfigListener
import app.surface.FrameEvent
import app.surface.SurfaceReleased

import android.app.Activity
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.view.Surface

import androidx.core.util.Consumer

// Handles one of several consumer callbacks, chosen by kind.
class ConsumerAdapter(
    private val kind: Int,
    private val target: Any,
    private val extra: Any
) : Consumer<Any?> {
    override fun accept(value: Any?) {
        when (kind) {
            0 -> {
                val surface = target as Surface
                val st = extra as SurfaceTexture
                val released = value as SurfaceReleased
                // The Surface goes first, then the SurfaceTexture it wraps.
                surface.release()
                st.release()
            }
            1 -> {
                val session = target as CameraSurfaceSession
                val provider = extra as SurfaceProvider
                val frame = value as FrameEvent
                provider.close()
                // remove both returns and drops the mapping, so a second call for the same
                // provider gets null and releases nothing.
                val surface = session.surfaces.remove(provider) as Surface?
                if (surface != null) {
                    session.surfaceRegistry.setActive(true)
                    session.surfaceRegistry.flush()
                    session.surfaceRegistry.release(surface, true)
                }
            }
            else -> {
                val configListener = target as ConfigListener
                val activity = extra as Activity
                val config = value as Configuration
                val combiner = configListener.combiner
                // With no combiner attached, the configuration change is ignored.
                if (combiner != null) {
                    val state = configListener.buildState(activity)
                    combiner.update(activity, state)
                }
            }
        }
    }
}
