/*
 * Runs each command on Android's main thread, directly when the caller is already on it, otherwise
 * by posting to the main looper.
 */
package com.dorvelia.mergematchnative.googlesignin

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

internal object GoogleSignInMainThread : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        // On the main thread the command runs synchronously, before execute returns; off it, the
        // command runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            command.run()
        } else {
            handler.post(command)
        }
    }
}
