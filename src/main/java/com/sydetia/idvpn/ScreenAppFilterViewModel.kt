/*
 * Holds the state for a screen that lists installed apps with check marks and lets the user
 * search, sort, shuffle, select and add apps by hand. initialize reads a blocklist and starts
 * loadApps, which builds the full list on an IO thread and stores it in listDefault on the main
 * thread. Each user action rewrites listDefault first and then calls performSearch, which derives
 * the shown list and its count title from listDefault and searchText. Selection changes are
 * written back through save, while hand-added package names live in a separate "•"-joined
 * preference and appear with the label ".Custom".
 */
package com.sydetia.idvpn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope

import com.sydetia.idvpn.Utils.loadPrefs
import com.sydetia.idvpn.Utils.savePrefs
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * localDialogData, assigned in addApp, comes from BaseViewModel.
 */
class ScreenAppFilterViewModel : BaseViewModel() {

    // --- 1. STATE QUẢN LÝ UI ---

    private var initialize = false
    /**
     * Full, unfiltered list and the only input performSearch reads, so edits made while a search
     * is active are kept when the search changes.
     */
    internal var listDefault = emptyList<ScreenAppFilterData>()
    /**
     * Filtered view for the UI; only performSearch assigns it.
     */
    var listAppFilterData by mutableStateOf(emptyList<ScreenAppFilterData>())
        private set

    /**
     * Stays true until loadApps has stored its result on the main thread.
     */
    var loading by mutableStateOf(true)
    internal set

    var popBackStack by mutableStateOf(false)

    var searchText by mutableStateOf("")
        private set

    var titleApps by mutableStateOf("")
        private set

    var showMenu by mutableStateOf(false)

    var showSearch by mutableStateOf(false)

    /**
     * Only selectAll consults this set, so listed packages can still be checked one by one.
     */
    var blackList = emptySet<String>()
    // --- 2. SỰ KIỆN NGƯỜI DÙNG CHẠM VÀO GIAO DIỆN ---

    fun initialize(context: Context) {
        // Later calls return at once, so apps are loaded once per view model and a second load
        // cannot overwrite edits.
        if (initialize) return
        initialize = true
        // Stored "a•b••" splits into "a", "b", "", ""; blanks are dropped, giving {a, b}, and an
        // empty preference gives an empty set.
        blackList = loadPrefs(context, "DATA-BLAPPFILTER").split("•").filter { it.isNotBlank() }.toSet()
        // Tải danh sách ứng dụng khi khởi tạo
        loadApps(context)
    }

    fun onSearchTextChanged(text: String) {
        searchText = text
        performSearch()
    }

    fun clearSearchText() {
        searchText = ""
        performSearch()
    }

    fun toggleAppSelection(context: Context, app: ScreenAppFilterData) {
        // Tự động cập nhật listDefault gốc để dữ liệu sống sót sau khi search
        listDefault = listDefault.map {
            // Matches by package name and keeps list order, so the row stays where it was.
            if (it.packageName == app.packageName) it.copy(isChecked = !it.isChecked) else it
        }
        performSearch()
        save(context)
    }

    fun selectAll(context: Context) {
        listDefault = listDefault.map {
            // Blocklisted rows keep their current state rather than being unchecked.
            if (!blackList.contains(it.packageName)) it.copy(isChecked = true) else it
        }
        performSearch()
        save(context)
    }

    fun unselectAll(context: Context) {
        listDefault = listDefault.map { it.copy(isChecked = false) }
        performSearch()
        save(context)
    }

    fun shuffleApps(context: Context) {
        val checked = listDefault.filter { it.isChecked }
        val unchecked = listDefault.filter { !it.isChecked }
        // Example: [A✓, B, C✓, D] becomes [A✓, C✓] followed by B and D in random order, so checked
        // rows stay on top in their order.
        listDefault = checked + unchecked.shuffled()
        performSearch()
        save(context)
        showMenu = false
    }

    fun sortByPackageName(order: String) {
        val checked = listDefault.filter { it.isChecked }
        val unchecked = listDefault.filter { !it.isChecked }
        // Any order other than "AZ" sorts descending; only unchecked rows are reordered.
        val sortedUnchecked = if (order == "AZ") unchecked.sortedBy { it.packageName.lowercase() }
        else unchecked.sortedByDescending { it.packageName.lowercase() }
        listDefault = checked + sortedUnchecked
        // No save here: save writes only the checked names, so order is not kept and loadApps
        // re-sorts on the next load.
        performSearch()
        showMenu = false
    }

    /**
     * Unlike sortByPackageName, checked and unchecked rows are sorted together.
     */
    fun sortByName(order: String) {
        listDefault =
            if (order == "AZ") listDefault.sortedBy { it.appName.lowercase() }
            else listDefault.sortedByDescending { it.appName.lowercase() }
        performSearch()
        showMenu = false
    }

    fun clearCustom(context: Context) {
        // The preference is cleared on IO, then listDefault and Compose state are changed on the
        // main thread.
        viewModelScope.launch(Dispatchers.IO) {
            savePrefs(context, "DATA-CTAPPFILTER", "")
            withContext(Dispatchers.Main) {
                // Custom rows are recognised only by their appName of ".Custom".
                listDefault = listDefault.filter { it.appName != ".Custom" }
                performSearch()
                save(context)
            }
        }
    }

    fun addApp(context: Context) {
        localDialogData = (
            LocalDialogData(
                input = "",
                neutralText = "Open Google Play Store?",
                message = "You can go directly to the Google Play Store using your browser, search for any app, select it; its id will appear in the browser's navigation bar:",
                positiveText = "Add now",
                negativeText = "Cancel",
                title = "Add app package name ID",
                type = LocalDialogType.INPUT,
                onNegativeClick = {},
                onPositiveClick = { inputText ->
                    val trimmed = inputText.trim()
                    if (trimmed.isNotEmpty() && listDefault.none { it.packageName == trimmed }) {
                        // Blank input and package names already in the list are ignored, so no
                        // duplicate row is added.
                        viewModelScope.launch(Dispatchers.IO) {
                            val stored = loadPrefs(context, "DATA-CTAPPFILTER", "")
                            // Example: stored "x.y" and input "a.b" give "x.y•a.b"; an empty store
                            // gives "a.b" with no leading separator.
                            val updated = if (stored.isNotEmpty()) "$stored•$trimmed" else trimmed
                            savePrefs(context, "DATA-CTAPPFILTER", updated)

                            // The new row starts checked and goes to the top; the save call
                            // afterwards adds it to DATA-DFAPPFILTER.
                            val customApp = ScreenAppFilterData(
                                appIcon = ContextCompat.getDrawable(context, R.drawable.ic_android_24dp),
                                appName = ".Custom",
                                isChecked = true,
                                packageName = trimmed
                            )

                            withContext(Dispatchers.Main) {
                                listDefault = listOf(customApp) + listDefault
                                performSearch()
                                save(context)
                            }
                        }
                    }
                },
                onNeutralClick = {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/")
                    ).apply {
                        // If Chrome is missing, startActivity throws ActivityNotFoundException and
                        // the catch below retries without a package.
                        setPackage("com.android.chrome") // cố gắng ép mở trên Chrome
                    }

                    try {
                        context.startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        // Nếu Chrome không cài -> fallback mở trình duyệt mặc định
                        intent.setPackage(null)
                        context.startActivity(intent)
                    }
                }
            )
        )
    }

    fun removeCustomApp(context: Context, app: ScreenAppFilterData) {
        viewModelScope.launch(Dispatchers.IO) {
            val stored = loadPrefs(context, "DATA-CTAPPFILTER", "")
            val packages = stored.split("•").filter { it.isNotBlank() }.toMutableList()
            // remove drops only the first matching entry from the stored list.
            packages.remove(app.packageName)

            savePrefs(context, "DATA-CTAPPFILTER", packages.joinToString("•"))

            withContext(Dispatchers.Main) {
                listDefault = listDefault.filter { it.packageName != app.packageName }
                performSearch()
                save(context)
            }
        }
    }

    // --- 3. LOGIC NỘI BỘ ---

    private fun loadApps(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            // Checked package names persisted by save, used to restore check marks.
            val savedChecked = loadPrefs(context, "DATA-DFAPPFILTER", "")
            val checkedSet = savedChecked.split("•").filter { it.isNotBlank() }.toSet()

            val savedCustom = loadPrefs(context, "DATA-CTAPPFILTER", "")
            val customSet = savedCustom.split("•").filter { it.isNotBlank() }.toSet()

            val packageManager = context.packageManager
            val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

            // Keeps non-system apps and updated system apps, and skips this app's own package.
            val allApps: (context: Context) -> MutableList<ScreenAppFilterData> = {
                val tempApps = mutableListOf<ScreenAppFilterData>()
                // Lấy icon mặc định cho danh sách Custom
                val defaultIcon = ContextCompat.getDrawable(it, R.drawable.ic_android_24dp)
                val addedPkgs = mutableSetOf<String>()

                installedApps.filter { app ->
                    (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0 ||
                            (app.flags and ApplicationInfo.FLAG_SYSTEM) == 0
                }.forEach { appInfo ->

                    if (appInfo.packageName != it.packageName) {
                        tempApps.add(
                            ScreenAppFilterData(
                                appIcon = try {
                                    // A failing icon load falls back to the generic Android icon.
                                    appInfo.loadIcon(packageManager) ?: defaultIcon
                                } catch (_: Exception) {
                                    defaultIcon
                                },
                                appName = appInfo.loadLabel(packageManager).toString(),
                                isChecked = checkedSet.contains(appInfo.packageName),
                                packageName = appInfo.packageName
                            )
                        )
                        addedPkgs.add(appInfo.packageName)
                    }
                }

                customSet.forEach { pkg ->
                    if (pkg !in addedPkgs && pkg != it.packageName) {
                        // Custom names that are already installed are skipped, so each package
                        // shows once with its real label.
                        tempApps.add(
                            ScreenAppFilterData(
                                appIcon = defaultIcon,
                                appName = ".Custom",
                                isChecked = checkedSet.contains(pkg),
                                packageName = pkg
                            )
                        )
                        addedPkgs.add(pkg)
                    }
                }

                tempApps.sortWith(
                    compareByDescending<ScreenAppFilterData> { it.isChecked }
                        .thenBy { it.appName.lowercase() }
                )

                tempApps
            }

            // The result is sorted checked rows first, then by lowercase label.
            val loadedApps = allApps.invoke(context)

            withContext(Dispatchers.Main) {
                listDefault = loadedApps
                // loading is cleared in the same main-thread step that fills listDefault, so the
                // UI never shows an empty finished list.
                loading = false
                performSearch()
            }
        }
    }

    internal fun performSearch() {
        val query = searchText.trim()

        // 1. Tạo danh sách tạm dựa trên query tìm kiếm
        // Nếu rỗng -> sử dụng gốc, nếu không -> thực hiện lọc nội bộ
        val tempFiltered = if (query.isEmpty()) {
            listDefault
        } else {
            // Example: query "chr" matches label "Chrome" or package "com.android.chrome",
            // ignoring case.
            listDefault.filter { app ->
                app.appName.contains(query, ignoreCase = true) ||
                        app.packageName.contains(query, ignoreCase = true)
            }
        }

        // 2. Gán dữ liệu lọc vào StateUI
        listAppFilterData = tempFiltered

        // 3. Tính toán Title hiển thị dựa trên danh sách đã lọc
        val checkedCount = listAppFilterData.count { it.isChecked }
        // Counts only the shown rows: 3 checked among 10 matches gives "3/10 Apps".
        titleApps = "$checkedCount/${listAppFilterData.size} Apps"
    }

    // Saves run one at a time in the order they were asked for, so the latest selection is
    // written last.
    @OptIn(ExperimentalCoroutinesApi::class)
    private val saveDispatcher = Dispatchers.IO.limitedParallelism(1)

    internal fun save(context: Context) {
        viewModelScope.launch(saveDispatcher) {
            // listDefault is read when the job runs on the single-thread dispatcher, not when save
            // was called; no checked rows writes an empty string.
            val currentChecked = listDefault.filter { it.isChecked }
            savePrefs(context, "DATA-DFAPPFILTER", currentChecked.joinToString("•") { it.packageName })
        }
    }
}
