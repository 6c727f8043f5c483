// Stand-in for Unity LevelPlay (com.unity3d.mediation, the IronSource mediation SDK; not on Maven
// Central): only what the app calls. init answers success on the main looper; privacy settings and
// metadata are accepted and dropped.
package com.unity3d.mediation

import android.content.Context
import android.os.Handler
import android.os.Looper

internal fun postMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

class LevelPlayConfiguration

class LevelPlayInitError(val errorMessage: String)

interface LevelPlayInitListener {
    fun onInitFailed(error: LevelPlayInitError)
    fun onInitSuccess(configuration: LevelPlayConfiguration)
}

class LevelPlayInitRequest(val appKey: String) {
    class Builder(private val appKey: String) {
        fun build() = LevelPlayInitRequest(appKey)
    }
}

object LevelPlay {
    fun init(context: Context, initRequest: LevelPlayInitRequest, listener: LevelPlayInitListener) =
        postMain { listener.onInitSuccess(LevelPlayConfiguration()) }

    fun setMetaData(key: String, value: String) {}
}

object LevelPlayPrivacySettings {
    fun setGDPRConsents(consents: Map<String, Boolean>) {}
    fun setCOPPA(value: Boolean) {}
    fun setCCPA(value: Boolean) {}
}
