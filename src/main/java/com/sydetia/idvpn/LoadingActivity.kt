/*
 * Splash screen that throttles quick relaunches, then reports device details to a remote endpoint
 * and persists the returned VPN and ad settings before opening ServersActivity. onCreate runs the
 * throttle check against the stored UNIXTIME, then does all network and preference work in an IO
 * coroutine, switching to the main thread only for toasts and navigation. If the request fails,
 * previously saved preference values are reused. Back and destroy both send a disconnect action to
 * SstpVpnService and stop the OpenVPN process if it is connected; back also terminates the whole
 * process.
 */
package com.sydetia.idvpn

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.ironsource.mediationsdk.IronSource
import com.squareup.picasso.Picasso

import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread

import java.net.URL

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no fields of its own; all state flows through SharedPreferences and properties that are
 * not declared in this class.
 */
class LoadingActivity  : AppCompatActivity() {

    /**
     * Delivers the action as an Intent action string to SstpVpnService, which decides what to do
     * with it.
     */
    private fun startVpnService(action: VpnAction) {
        applicationContext?.startService(
            Intent(applicationContext, SstpVpnService::class.java)
                .setAction(action.value))
    }

    /**
     * Exceptions are swallowed so that finishAffinity and exitProcess still run even if the VPN
     * teardown fails.
     */
    public override fun onBackPressed() {
        try {
            val thread = OpenVPNThread()
            val service = OpenVPNService()

            startVpnService(VpnAction.ACTION_DISCONNECT)

            if (service.isConnected) {
                thread.stopProcess()
            }
        } catch (e: Exception){ }

        finishAffinity()
        exitProcess(-1)
    }

    /**
     * Applies the fade animation every time the screen comes back, not only on first display.
     */
    override fun onResume() {
        super.onResume()
        @Suppress("DEPRECATION")
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Same teardown as back navigation, but the process keeps running afterwards.
     */
    override fun onDestroy() {
        try {
            val thread = OpenVPNThread()
            val service = OpenVPNService()

            startVpnService(VpnAction.ACTION_DISCONNECT)

            if (service.isConnected) {
                thread.stopProcess()
            }
        } catch (e: Exception) { }

        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // When the launcher starts the app while a task already exists and this is not its root,
        // the new instance closes at once so the existing task is shown instead.
        if (!this.isTaskRoot
            && this.intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            && this.intent.action != null
            && this.intent.action.equals(Intent.ACTION_MAIN)) {
            super.onCreate(savedInstanceState)
            finish()
            return
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_loading)

        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val editor = prefs.edit()
        val imageViewLogo = findViewById<ImageView>(R.id.imageViewLogo)

        Picasso.get()
            .load(R.drawable.appicon)
            .into(imageViewLogo)

        // Seeds UNIXTIME with "0" so the toLong below always has a number to parse; a first launch
        // therefore passes the throttle because the difference is huge.
        if (prefs.getString("UNIXTIME", "").toString() == "") {
            editor.putString("UNIXTIME", "0").apply()
        }

        val unixTime = System.currentTimeMillis() / 1000L
        // UNIXTIME is written only when a load finishes, so this measures seconds since the last
        // completed load; e.g. stored 1000, now 1010 gives 10 < 30, which blocks the launch.
        if (unixTime - prefs.getString("UNIXTIME", "").toString().toLong() < 30) {

            // Remaining wait time; with the numbers above, 1000 - 1010 + 30 = 20 seconds.
            val timeDiff = prefs.getString("UNIXTIME", "").toString().toLong() - unixTime + 30

            Toast.makeText(applicationContext, "You open and close app too fast, try opening it again after " + timeDiff + " seconds!", Toast.LENGTH_LONG).show()
            val handler = Handler(Looper.getMainLooper())
            // Waits 3 seconds so the toast can be read, then closes every activity and kills the
            // process.
            handler.postDelayed({
                finishAffinity()
                exitProcess(-1)
            }, 3000)
            return;
        }

        // Runs on the IO dispatcher because URL.readText below blocks until the whole response has
        // been read.
        GlobalScope.launch(Dispatchers.IO) {

            var vpnextra = ""
            var vpnextraendpoint = ""
            var vpnextrainfo = ""
            var vpnextralist = ""
            var vpnfree = ""
            var vpngate = ""
            var vpndns = ""

            try {
                var packagename = applicationContext.packageName
                var mobilename = ""
                var androidid = ""

                var manufacturer = Build.MANUFACTURER;
                var model = Build.MODEL;
                var version = Build.VERSION.RELEASE;
                // Uses reflection to find the VERSION_CODES field whose int value equals the
                // running SDK_INT; if no field matches, firstOrNull yields null and the text
                // "null" ends up in mobilename.
                var codename = Build.VERSION_CODES::class.java.getFields().firstOrNull { it.getInt(null) == Build.VERSION.SDK_INT }?.getName();
                mobilename = "$manufacturer $model $version $codename"

                val userid = IronSource.getAdvertiserId(applicationContext)

                // The advertiser ID is hashed; if it is shorter than 36 characters, the stored
                // UUID is hashed instead.
                androidid = Utils.MD5(userid)
                if (userid == "" || userid == "" || userid.length < 36) {
                    androidid = Utils.MD5(PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("UUID", "").toString())
                    PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("UUID", "").toString()
                }

                // The query string is built in plain text, encrypted, and then has every '+'
                // removed before it is placed in the URL.
                var encryptedInputById = "versioncode=1062&packagename=$packagename&mobilename=$mobilename&androidid=$androidid&note=VPNSETUP"
                encryptedInputById = Utils.encrypt(encryptedInputById, "").replace("+", "")
                val response = URL("https://vpn-provider.example/repository/vpnrequestmobile.php?message=$encryptedInputById").readText().split(*charArrayOf())
                // Fields are read by position, so a response with too few parts throws
                // IndexOutOfBounds and falls into the catch block below.
                vpnextra = response[0]
                vpnextraendpoint = response[1]
                vpnextrainfo = response[2]
                vpnextralist = response[3]
                vpnfree = response[4]
                vpngate = response[5]
                vpndns = response[6]
                editor.putString("VPNGATECFG", response[8])
                editor.putString("", response[9])
                editor.putString("", response[10])

                if (prefs.getString("DISABLEADS", "").toString() == "") {
                    editor.putString("DISABLEADS", "0")
                }
                if (prefs.getString("DISABLEGAMADS", "").toString() == "") {
                    editor.putString("DISABLEGAMADS", "0")
                }
                if (prefs.getString("DISABLEGAMNATIVEADS", "").toString() == "") {
                    editor.putString("DISABLEGAMNATIVEADS", "0")
                }
                if (prefs.getString("DISABLEADMOBNATIVEADS", "").toString() == "") {
                    editor.putString("DISABLEADMOBNATIVEADS", "0")
                }
                if (prefs.getString("ADSRATIO", "").toString() == "") {
                    editor.putString("ADSRATIO", "0")
                }
                editor.putString("DISABLEADS", response[11])
                editor.putString("DISABLEGAMADS", response[12])
                editor.putString("DISABLEGAMNATIVEADS", response[13])
                editor.putString("DISABLEADMOBNATIVEADS", response[14])
                editor.putString("ADSRATIO", response[15])

            } catch (e: Exception){
                // Request failed: fall back to the values saved earlier
                withContext(Dispatchers.Main) {
                    // Reloads the values saved on an earlier successful run; on a device that has
                    // never been online, these are empty strings.
                    vpnextra = prefs.getString("VPNEXTRA", "").toString()
                    vpnextraendpoint = prefs.getString("VPNEXTRAENDPOINT", "").toString()
                    vpnextrainfo = prefs.getString("VPNEXTRAINFO", "").toString()
                    vpnextralist = prefs.getString("VPNEXTRALIST", "").toString()
                    vpnfree = prefs.getString("", "").toString()
                    vpngate = prefs.getString("VPNGATE", "").toString()
                    vpndns = prefs.getString("", "").toString()

                    Toast.makeText(applicationContext, "Network connection is not stable!", Toast.LENGTH_SHORT).show()
                }
            }

            editor.putString("VPNEXTRA", vpnextra)
            editor.putString("VPNEXTRAENDPOINT", vpnextraendpoint)
            editor.putString("VPNEXTRAINFO", vpnextrainfo)
            editor.putString("VPNEXTRALIST", vpnextralist)
            editor.putString("", vpnfree)
            // VPNGATE is stored as the concatenation of vpnextra, vpnfree and vpngate, not as the
            // vpngate value alone.
            editor.putString("VPNGATE", "$vpnextra$vpnfree$vpngate")
            editor.putString("", vpndns)

            // Google DNS defaults are used only when neither DNS entry has been set; if either one
            // is set, both are read back as stored.
            if (prefs.getString("SETUPDNS1", "").toString() == "" &&
                prefs.getString("SETUPDNS2", "").toString() == ""
            ){
                setupdns1 = "8.8.8.8"
                setupdns2 = "8.8.4.4"

                editor.putString("SETUPDNS1", "8.8.8.8")
                editor.putString("SETUPDNS2", "8.8.4.4")
            }else{
                setupdns1 = prefs.getString("SETUPDNS1", "").toString()
                setupdns2 = prefs.getString("SETUPDNS2", "").toString()
            }

            // Generated only once and kept across launches; on later runs it serves as the
            // fallback identifier that is hashed above.
            if (prefs.getString("UUID", "").toString() == "") {
                val UUID = java.util.UUID.randomUUID().toString()
                editor.putString("UUID", UUID)
            }

            // apply updates the in-memory preferences right away, so the reads below see the
            // values that were just put.
            editor.apply()

            // If no DISABLEADS value exists, for example when the first request failed, the time
            // is stamped and the coroutine returns without opening ServersActivity.
            if (prefs.getString("DISABLEADS", "").toString() == "") {
                val unixTime = System.currentTimeMillis() / 1000L
                editor.putString("UNIXTIME", unixTime.toString()).apply()

                return@launch;
            } else {
                // These values must be integer strings; anything else makes toInt throw a
                // NumberFormatException inside the coroutine.
                disabledads = prefs.getString("DISABLEADS", "").toString().toInt()
                disabledgamads = prefs.getString("DISABLEGAMADS", "").toString().toInt()
                disabledgamnativeads = prefs.getString("DISABLEGAMNATIVEADS", "").toString().toInt()
                disabledadmobnativeads = prefs.getString("DISABLEADMOBNATIVEADS", "").toString().toInt()
                adsratio = prefs.getString("ADSRATIO", "").toString().toInt()
            }

            // Switches to the main thread because startActivity and finish must run there;
            // stamping UNIXTIME here starts the 30-second throttle window for the next launch.
            withContext(Dispatchers.Main) {
                val unixTime = System.currentTimeMillis() / 1000L
                editor.putString("UNIXTIME", unixTime.toString()).apply()

                val serversActivity = Intent(this@LoadingActivity, ServersActivity::class.java)
                startActivity(serversActivity)
                finish()
            }
        }
    }
}
