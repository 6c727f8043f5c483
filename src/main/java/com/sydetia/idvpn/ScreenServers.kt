package com.sydetia.idvpn

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.idvpn.ui.ext.DialogFilterByCcData
import com.sydetia.idvpn.ui.ext.DialogSelectData
import com.sydetia.idvpn.ui.ext.DropdownMenu
import com.sydetia.idvpn.ui.ext.DropdownMenuData
import com.sydetia.idvpn.ui.ext.HSpacer
import com.sydetia.idvpn.ui.ext.ListServers
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogTrigger
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1
import com.sydetia.idvpn.ui.theme.surfaceColor
import kotlinx.coroutines.launch

@Composable
fun ScreenServers(navController: NavController, viewMain: viewMain) {
    val view: ScreenServersViewModel = viewModel()
    val localDialogTrigger = LocalDialogTrigger.current
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // The list is loaded once per view model; the ads rounds start each time the screen is shown.
    LaunchedEffect(Unit) {
        activity?.let { view.initialize(it, viewMain) }
        screenServersStartupLauncher(view, activity, scope)
    }

    // A dialog posted by the view model (anti robot, toast) is forwarded once and then cleared.
    LaunchedEffect(view.localDialogData) {
        view.localDialogData?.let { dialogData ->
            localDialogTrigger(dialogData)
            view.clearLocalDialogData()
        }
    }

    // Select sets "dashboard" (after the interstitial when one is shown); the route is cleared
    // after navigating so it is not followed twice.
    LaunchedEffect(view.navigateToScreen) {
        view.navigateToScreen
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                Utils.navigateToScreen(navController, it, true)
                view.clearNavigateToScreen()
            }
    }

    // Back pops to the screen below; as the first screen after loading it sends the task to the
    // background, like the loading screen does.
    BackHandler {
        if (navController.previousBackStackEntry != null) navController.popBackStack()
        else activity?.moveTaskToBack(true)
    }

    // Each filter opens its own dialog from the "Filter" list; every choice goes to the matching
    // view model update, which rebuilds the list.
    val showFilter = {
        localDialogTrigger(
            LocalDialogData(
                title = "Filter",
                items = listOf(
                    DialogSelectData("→ Location: ${view.filterByLocation}", "1"),
                    DialogSelectData("→ Dual stack: ${view.filterByDualstack}", "2"),
                    DialogSelectData("→ Type: ${view.filterByType}", "3"),
                    DialogSelectData("→ Protocol: ${view.filterByProtocol}", "4"),
                    DialogSelectData("→ Latency: ${view.filterByLatency}", "5"),
                ),
                negativeText = "Cancel",
                onItemClick = { item ->
                    when (item.value) {
                        // Options are the locations of the whole parsed list. The last ticked one
                        // becomes the filter; none ticked shows every location after the anti robot
                        // check.
                        "1" -> localDialogTrigger(
                            LocalDialogData(
                                title = "Location",
                                options = view.listDefault.distinctBy { it.country.uppercase() }.map {
                                    DialogFilterByCcData(it.country.uppercase(), Utils.getFlag(context, it.cc), it.country)
                                },
                                selected = if (view.filterByLocation.isEmpty()) emptySet() else setOf(view.filterByLocation),
                                positiveText = "Apply",
                                negativeText = "Cancel",
                                onPositiveFilterClick = { selected ->
                                    if (selected.isEmpty()) scope.launch { screenServersFilterCoroutine(view) }
                                    else view.updateFilterByLocation(selected.last())
                                },
                                type = LocalDialogType.FILTER
                            )
                        )
                        // The dual stack filter matches the endpoint text, so IPv4 is "." and IPv6 ":".
                        "2" -> localDialogTrigger(
                            LocalDialogData(
                                title = "Dual stack",
                                items = listOf(DialogSelectData("All", ""), DialogSelectData("IPv4", "."), DialogSelectData("IPv6", ":")),
                                negativeText = "Cancel",
                                onItemClick = { view.updateFilterByDualstack(it.value) },
                                type = LocalDialogType.SELECT
                            )
                        )
                        "3" -> localDialogTrigger(
                            LocalDialogData(
                                title = "Type",
                                items = listOf(DialogSelectData("All", ""), DialogSelectData("GP", "GP"), DialogSelectData("SE", "SE")),
                                negativeText = "Cancel",
                                onItemClick = { view.updateFilterByType(it.value) },
                                type = LocalDialogType.SELECT
                            )
                        )
                        "4" -> localDialogTrigger(
                            LocalDialogData(
                                title = "Protocol",
                                items = listOf(DialogSelectData("All", ""), DialogSelectData("TCP", "TCP"), DialogSelectData("UDP", "UDP")),
                                negativeText = "Cancel",
                                onItemClick = { view.updateFilterByProtocol(it.value) },
                                type = LocalDialogType.SELECT
                            )
                        )
                        "5" -> localDialogTrigger(
                            LocalDialogData(
                                title = "Latency",
                                message = "Max latency 1~999 ms, empty for no limit:",
                                input = view.filterByLatency,
                                isForceNumber = true,
                                forceNumberMax = 999,
                                positiveText = "Apply",
                                negativeText = "Cancel",
                                onPositiveClick = { view.updateFilterByLatency(it) },
                                type = LocalDialogType.INPUT
                            )
                        )
                    }
                },
                type = LocalDialogType.SELECT
            )
        )
    }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = backgroundColor1)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 16.dp)
                    .height(48.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The search icon and the count are one tap target that toggles the search bar.
                Row(
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        view.showSearch = !view.showSearch
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape),
                        painter = painterResource(id = R.drawable.ic_search_24dp),
                        contentDescription = "Search",
                        tint = foregroundColor1
                    )
                    HSpacer(8.dp)
                    Text(
                        text = view.titleServers,
                        color = foregroundColor1
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                Box(contentAlignment = Alignment.TopStart) {
                    Icon(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable { view.showMenu = true },
                        painter = painterResource(id = R.drawable.ic_more_vert_24dp),
                        contentDescription = "Menu",
                        tint = foregroundColor1
                    )
                    DropdownMenu(
                        expanded = view.showMenu,
                        items = listOf(
                            DropdownMenuData(icon = R.drawable.ic_search_24dp, onClick = { showFilter() }, text = "Filter"),
                            DropdownMenuData(icon = R.drawable.ic_shuffle_24dp, onClick = { view.shuffleServers() }, text = "Shuffle"),
                            DropdownMenuData(icon = R.drawable.ic_sort_by_alpha_24dp, onClick = { view.sortByHostname("AZ") }, text = "Sort name A~Z"),
                            DropdownMenuData(icon = R.drawable.ic_sort_by_alpha_24dp, onClick = { view.sortByHostname("ZA") }, text = "Sort name Z~A"),
                            DropdownMenuData(icon = R.drawable.ic_123_24dp, onClick = { view.sortByPing() }, text = "Sort by ping"),
                            DropdownMenuData(icon = R.drawable.ic_network_ping_24dp, onClick = { view.pingAllServers() }, text = "Reping list"),
                            DropdownMenuData(icon = R.drawable.ic_cancel_24dp, onClick = { view.resetAll() }, text = "Reset"),
                            DropdownMenuData(
                                icon = R.drawable.ic_genetics_24dp,
                                onClick = { scope.launch { screenServersProcessReloadCoroutine(view, context) } },
                                text = "Reload list"
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_vertical_align_top_24dp,
                                onClick = { scope.launch { screenServersScrollToTopCoroutine(listState) } },
                                text = "Scroll top"
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_arrow_back_ios_new_24dp,
                                onClick = { Utils.navigateToScreen(navController, "dashboard", true) },
                                text = "Dashboard"
                            )
                        ),
                        onDismissRequest = { view.showMenu = false }
                    )
                }
            }
        },
        content = { innerPadding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.TopStart
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(top = if (view.showSearch) 64.dp else 0.dp)
                ) {
                    // The live ping from latencyMap is shown until a first result replaces the
                    // parsed "999".
                    items(view.listServersData) { data ->
                        ListServers(
                            data = data,
                            latency = view.latencyMap[data.id] ?: data.latency,
                            onItemClick = ScreenServersServerDialogAction(view, data, localDialogTrigger, context)
                        )
                    }
                }
                AnimatedVisibility(
                    visible = view.showSearch,
                    modifier = Modifier.fillMaxWidth(),
                    enter = slideInVertically { -it } + fadeIn(),
                    exit = slideOutVertically { -it } + fadeOut(),
                ) {
                    val keyboardController = LocalSoftwareKeyboardController.current
                    val focusManager = LocalFocusManager.current
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(color = backgroundColor1)
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                            .border(
                                width = 1.dp,
                                color = MaterialTheme.colorScheme.primary,
                                shape = RoundedCornerShape(8.dp)
                            )
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        val focusRequester = remember { FocusRequester() }
                        LaunchedEffect(view.showSearch) {
                            screenServersFocusCoroutine(view, focusRequester)
                        }
                        val textFieldValue = remember {
                            mutableStateOf(TextFieldValue(view.searchText, TextRange(view.searchText.length)))
                        }
                        // The field takes the view model's text only when the two differ (e.g. a
                        // reset cleared it), so normal typing keeps its cursor.
                        LaunchedEffect(view.searchText) {
                            if (textFieldValue.value.text != view.searchText) {
                                textFieldValue.value = textFieldValue.value.copy(text = view.searchText)
                            }
                        }
                        BasicTextField(
                            value = textFieldValue.value,
                            onValueChange = { newValue ->
                                textFieldValue.value = newValue
                                view.onSearchTextChanged(newValue.text)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusRequester)
                                .onPreviewKeyEvent { keyEvent ->
                                    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    when {
                                        // Backspace on an already empty field closes search.
                                        keyEvent.key == Key.Backspace && textFieldValue.value.text.isEmpty() -> {
                                            focusManager.clearFocus()
                                            keyboardController?.hide()
                                            view.showSearch = false
                                            true
                                        }
                                        // Enter hides the keyboard but keeps the query.
                                        keyEvent.key == Key.Enter -> {
                                            keyboardController?.hide()
                                            focusManager.clearFocus()
                                            true
                                        }
                                        else -> false
                                    }
                                },
                            textStyle = TextStyle(
                                fontFamily = MaterialTheme.typography.bodyMedium.fontFamily,
                                color = MaterialTheme.colorScheme.primary
                            ),
                            singleLine = true,
                            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                            decorationBox = { innerTextField ->
                                Box(contentAlignment = Alignment.TopStart) {
                                    if (textFieldValue.value.text.isEmpty()) {
                                        Text(
                                            text = "Search here...",
                                            style = TextStyle(
                                                fontFamily = MaterialTheme.typography.bodyMedium.fontFamily,
                                                color = surfaceColor
                                            )
                                        )
                                    }
                                    innerTextField()
                                }
                            }
                        )
                        AnimatedVisibility(
                            visible = textFieldValue.value.text.isNotEmpty(),
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            Row(verticalAlignment = Alignment.Top) {
                                HSpacer()
                                Icon(
                                    modifier = Modifier
                                        .size(18.dp)
                                        .clip(CircleShape)
                                        .clickable {
                                            textFieldValue.value = TextFieldValue("")
                                            view.clearSearchText()
                                        },
                                    painter = painterResource(id = R.drawable.ic_cancel_24dp),
                                    contentDescription = "Clear",
                                    tint = foregroundColor1
                                )
                            }
                        }
                    }
                }
            }
        }
    )
}
