/*
 * Sends an encrypted description of the app and device to a remote endpoint and acts on the text
 * reply. The query carries the package name, a device description and an MD5 of the advertiser id
 * or of a stored UUID. Each condition on the reply is tested in turn rather than exclusively, so
 * one reply can trigger several branches. Ad settings go to preferences and global variables.
 * UPDATE, SWAP and LIMIT stop the VPN first, then run their handlers on Dispatchers.Main, since
 * the network read blocks the calling thread. Any failure is swallowed.
 */
package com.sydetia.idvpn

import android.content.SharedPreferences
import android.os.Build
import androidx.preference.PreferenceManager
import com.ironsource.mediationsdk.IronSource
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkServerStatus(activity: DashboardActivity, editor: SharedPreferences.Editor, prefs: SharedPreferences) {
    // get package name
    val packagename = activity.applicationContext.packageName

    // get mobile name
    val mobilename: String = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + " " + Build.VERSION_CODES::class.java.fields.firstOrNull { it.getInt(null) == Build.VERSION.SDK_INT }?.name

    // get advertiser id
    val userid = IronSource.getAdvertiserId(activity.applicationContext)
    var androidId = Utils.MD5(userid)
    // An advertiser id shorter than 36 characters is replaced by the hash of the stored "UUID"
    // preference.
    if (userid == "" || userid == "" || userid.length < 36) {
        androidId = Utils.MD5(PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getString("UUID", "").toString())
        PreferenceManager.getDefaultSharedPreferences(activity.applicationContext).getString("UUID", "").toString()
    }

    // create message
    val message = "versioncode=106" + "2" + "&packagename=" + packagename + "&mobilename=" + mobilename + "&androidid=" + androidId + "&note=VPNCHECK"
    val encryted_message: String = Utils.encrypt(message, "").replace("+", "")

    // check response
    try {
        var response: String = URL("https://vpnservice.example/repository/vpnrequestmobile.php?message=$encryted_message").readText()
        if (response == "INVALID") {
            withContext(Dispatchers.Main) { handleInvalidResponse(editor, activity) }
        }
        if (response.contains("")) {
            try {
                // Fields 0 to 4 map in order. Too few fields or a non-integer value throws and is
                // ignored. Because apply runs before parsing, preferences can hold values the
                // globals never receive.
                val sVals = response.split(*charArrayOf())
                editor.putString("DISABLEADS", sVals[0])
                editor.putString("DISABLEGAMADS", sVals[1])
                editor.putString("DISABLEGAMNATIVEADS", sVals[2])
                editor.putString("DISABLEADMOBNATIVEADS", sVals[3])
                editor.putString("ADSRATIO", sVals[4])
                editor.apply()
                disabledads = Integer.parseInt(sVals[0])
                disabledgamads = Integer.parseInt(sVals[1])
                disabledgamnativeads = Integer.parseInt(sVals[2])
                disabledadmobnativeads = Integer.parseInt(sVals[3])
                adsratio = Integer.parseInt(sVals[4])
            } catch (ignored: Exception) { }
        }
        if (response == "UPDATE") {
            try {
                activity.startVpnService(VpnAction.ACTION_DISCONNECT)
                activity.vpnThread.stopProcess()
            } catch (ignored: Exception) { }
            withContext(Dispatchers.Main) { handleUpdate(activity) }
        }
        if (response.contains("SWAP")) {
            // Expects at least three "|"-separated parts, with the message at index 1 and the file
            // at index 2. Fewer parts throw to the outer catch, which skips the LIMIT check.
            val sSwapMessageVals: List<String> = response.split("|")
            val sMessage = sSwapMessageVals[1]
            val sFile = sSwapMessageVals[2]
            try {
                activity.startVpnService(VpnAction.ACTION_DISCONNECT)
                activity.vpnThread.stopProcess()
            } catch (ignored: Exception) { }
            withContext(Dispatchers.Main) { handleSwap(activity, sMessage, sFile) }
        }
        if (response.contains("LIMIT")) {
            // A ZEROADS value of "1" skips the limit handling entirely.
            if (prefs.getString("ZEROADS", "").toString() != "1") {
                try {
                    activity.startVpnService(VpnAction.ACTION_DISCONNECT)
                    activity.vpnThread.stopProcess()
                } catch (ignored: Exception) { }
                withContext(Dispatchers.Main) { handleLimit(activity) }
            }
        }
    } catch (e: Exception) { }
}
