/*
 * Builds a screen that lists custom servers, plus the dialog used to enter a new one. ScreenCustom
 * reads and writes flags on ScreenCustomViewModel (showMenu, showSearch, showDialogAdd,
 * popBackStack, localDialogData, searchText). Changes to those flags turn into navigation,
 * dialogs, a sliding search bar and list padding. DialogAddVpnGate keeps its own field state and
 * hands the hostname, the TCP flag and the port text to the view model only when Add is pressed.
 * initialize must run with the Activity before the other view-model calls are expected to work,
 * and it is skipped when the context is not an Activity.
 */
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
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.sydetia.idvpn.ui.ext.DropdownMenu
import com.sydetia.idvpn.ui.ext.DropdownMenuData
import com.sydetia.idvpn.ui.ext.HLSpacer
import com.sydetia.idvpn.ui.ext.HSpacer
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogTrigger
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.idvpn.ui.ext.VLSpacer
import com.sydetia.idvpn.ui.ext.VSpacer
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor2
import com.sydetia.idvpn.ui.theme.surfaceColor
import kotlinx.coroutines.launch

/**
 * Shows a form with hostname, protocol and port fields and keeps every value in local state until
 * Add is pressed. Add passes the values exactly as they stand, so an empty hostname or an empty
 * port string can reach onConfirmRequest, and any checking is up to the caller. Cancel is the only
 * control that calls onDismissRequest.
 */
@Composable
fun DialogAddVpnGate(
    onConfirmRequest: (String, Boolean, String) -> Unit,
    onDismissRequest: () -> Unit
) {
    // Held with remember, so the text lives only while the dialog is in composition; when the
    // caller stops composing the dialog and later shows it again, the field starts empty.
    val hostname = remember { mutableStateOf("") }
    // Starts as true, so TCP is preselected each time the dialog is opened.
    val isTcp = remember { mutableStateOf(true) }
    // Kept as digit text rather than a number, so an empty string can mean "not entered yet" and
    // show the placeholder.
    val port = remember { mutableStateOf("") }

    // With back press and outside taps both disabled, the Dialog itself never calls
    // onDismissRequest, so Cancel is the only way to close the dialog from inside it; turning off
    // the platform width lets the card span the screen minus its 16dp side padding.
    Dialog(
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        ),
        onDismissRequest = onDismissRequest
    ) {
        Card(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = backgroundColor1.copy(alpha = 0.95f),
                contentColor = foregroundColor1
            ),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.padding(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Custom VPN Gate Server",
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                VSpacer()
                Text(
                    text = "IPv6/IPv4 or Domain:",
                    color = foregroundColor2,
                    fontSize = 12.sp
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The full TextFieldValue is remembered beside the plain string so the cursor
                    // and selection survive each edit; it starts with the cursor placed after any
                    // existing text.
                    val hostnameFieldValue = remember { mutableStateOf(TextFieldValue(hostname.value, TextRange(hostname.value.length))) }
                    BasicTextField(
                        value = hostnameFieldValue.value,
                        onValueChange = { newValue ->
                            hostnameFieldValue.value = newValue
                            hostname.value = newValue.text
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = true,
                        readOnly = false,
                        textStyle = TextStyle(
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily,
                            color = MaterialTheme.colorScheme.primary
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Text
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(
                            MaterialTheme.colorScheme.primary
                        ),
                        decorationBox = { innerTextField ->
                            Box(
                                contentAlignment = Alignment.TopStart
                            ) {
                                // The hint is drawn under innerTextField in the same Box and
                                // appears only while the text is empty.
                                if (hostnameFieldValue.value.text.isEmpty()) {
                                    Text(
                                        text = "Input here...",
                                        style = TextStyle(
                                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily,
                                            color = surfaceColor
                                        ),
                                    )
                                }
                                innerTextField()
                            }
                        }
                    )
                }
                VSpacer()
                Text(
                    text = "Protocol:",
                    color = foregroundColor2,
                    fontSize = 12.sp
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both the label row and the RadioButton set the same flag, and the ripple is
                    // turned off for the row so only the button shows feedback.
                    val tcpInteractionSource = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier.clickable(
                            interactionSource = tcpInteractionSource,
                            indication = null
                        ) {
                            // The two choices are exclusive because both rows read this single
                            // boolean: TCP shows selected when it is true, and UDP shows selected
                            // when it is false.
                            isTcp.value = true
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = isTcp.value,
                            onClick = { isTcp.value = true }
                        )
                        Text("TCP")
                    }
                    HSpacer(32.dp)
                    val udpInteractionSource = remember { MutableInteractionSource() }
                    Row(
                        modifier = Modifier.clickable(
                            interactionSource = udpInteractionSource,
                            indication = null
                        ) {
                            isTcp.value = false
                        },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(
                            selected = !isTcp.value,
                            onClick = { isTcp.value = false }
                        )
                        Text("UDP")
                    }
                }
                VSpacer()
                Text(
                    text = "Port:",
                    color = foregroundColor2,
                    fontSize = 12.sp
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp)
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Rebuilt from port on every recomposition with the cursor at the end. A
                    // selection or cursor move made by the user is therefore not kept, and the
                    // displayed text always equals port.value.
                    val portFieldValue = TextFieldValue(port.value, TextRange(port.value.length))
                    BasicTextField(
                        value = portFieldValue,
                        onValueChange = { newValue ->
                            val inputText = newValue.text
                            if (inputText.isEmpty()) {
                                // Erasing the field is allowed, so the port can go back to empty
                                // and the placeholder returns.
                                port.value = inputText
                            } else if (inputText.all { it.isDigit() }) {
                                // Typing is only accepted when every character is a digit, so
                                // pasted or keyboard text with signs, spaces or separators is
                                // dropped and the field keeps its old value. A digit run too
                                // long for a Long, for example twenty nines, counts as above the
                                // range.
                                val parsedValue = inputText.toLongOrNull() ?: Long.MAX_VALUE
                                // Clamp the port into the valid 1..65535 range
                                val newPort = when {
                                    // For example, typing "70000" stores "65535", and adding a
                                    // digit to "65535" gives "655351", which is also capped, so
                                    // the field stays at 65535.
                                    parsedValue > 65535 -> 65535
                                    // Text of "0" or "00" parses to zero and becomes "1". Leading
                                    // zeros elsewhere are dropped when the number is written back,
                                    // so "0443" becomes "443".
                                    parsedValue == 0L -> 1
                                    else -> parsedValue
                                }
                                // Writing the normalised number back is what makes the field
                                // redisplay the clamped value, because the field value is rebuilt
                                // from port.
                                port.value = newPort.toString()
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = true,
                        readOnly = false,
                        textStyle = TextStyle(
                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily,
                            color = MaterialTheme.colorScheme.primary
                        ),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number
                        ),
                        singleLine = true,
                        cursorBrush = SolidColor(
                            MaterialTheme.colorScheme.primary
                        ),
                        decorationBox = { innerTextField ->
                            Box(
                                contentAlignment = Alignment.TopStart
                            ) {
                                // Reads port.value rather than a remembered field value, which
                                // works because the field is rebuilt from port on each pass.
                                if (port.value.isEmpty()) {
                                    Text(
                                        text = "e.g., 443...",
                                        style = TextStyle(
                                            fontFamily = MaterialTheme.typography.bodyMedium.fontFamily,
                                            color = surfaceColor
                                        ),
                                    )
                                }
                                innerTextField()
                            }
                        }
                    )
                }
                HLSpacer()
                Column(
                    modifier = Modifier
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Cancel calls the caller's dismiss callback directly. For ScreenCustom
                        // this sets showDialogAdd to false, which removes the dialog and its
                        // remembered state.
                        TextButton(onClick = onDismissRequest) {
                            Text(
                                text = "Cancel",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        VLSpacer()
                        // Add does not close the dialog by itself; it stays on screen until the
                        // caller stops composing it.
                        TextButton(onClick = {
                            onConfirmRequest(hostname.value, isTcp.value, port.value)
                        }) {
                            Text(
                                text = "Add",
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Hosts the custom server list under a top bar with search, add and menu actions. User actions
 * mostly set flags or call methods on the view model, and LaunchedEffect blocks turn flag changes
 * into navigation and dialogs. The add dialog is composed below the Scaffold whenever
 * showDialogAdd is true.
 */
@Composable
fun ScreenCustom(
    navController: NavController,
    viewMain: viewMain
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so the list and
    // flags survive recomposition and configuration changes while that owner lives.
    val viewModel: ScreenCustomViewModel = viewModel()
    val localDialogTrigger = LocalDialogTrigger.current
    val context = LocalContext.current
    // A safe cast: if the context is a wrapper rather than an Activity, activity is null and
    // initialisation is skipped.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Initialize ViewModel
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once each time the screen enters composition, not on every
        // recomposition.
        activity?.let { viewModel.initialize(it) }
    }

    // The key is read during composition, so this only reacts if localDialogData is snapshot
    // state. The effect restarts when the value changes, and it passes a non-null request to the
    // shared dialog trigger and then calls clearLocalDialogData.
    LaunchedEffect(viewModel.localDialogData) {
        viewModel.localDialogData?.let { dialogData ->
            localDialogTrigger(dialogData)
            viewModel.clearLocalDialogData()
        }
    }

    // The Dashboard menu item sets this flag, and this effect performs the actual pop when the
    // flag changes to true.
    LaunchedEffect(viewModel.popBackStack) {
        if (viewModel.popBackStack) {
            navController.popBackStack()
        }
    }

    // While the screen is composed, this intercepts the system back gesture and pops directly,
    // without going through the popBackStack flag.
    BackHandler {
        navController.popBackStack()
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
                // The search icon and the title together form one tap target with no ripple.
                val searchInteractionSource = remember { MutableInteractionSource() }
                Row(
                    modifier = Modifier.clickable(
                        interactionSource = searchInteractionSource,
                        indication = null
                    ) {
                        // Toggling showSearch slides the search bar in or out, changes the list's
                        // top padding, and makes the field request focus when it appears.
                        viewModel.showSearch = !viewModel.showSearch
                    },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape),
                        painter = painterResource(id = R.drawable.ic_search_24dp),
                        contentDescription = null,
                        tint = foregroundColor1
                    )
                    HSpacer(8.dp)
                    Text(
                        text = viewModel.titleServers,
                        color = foregroundColor1
                    )
                }
                // The weighted spacer takes all free width and pushes the add and menu icons to
                // the end of the bar.
                Spacer(modifier = Modifier.weight(1f))
                Icon(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .clickable {
                            viewModel.addServer()
                        },
                    painter = painterResource(id = R.drawable.ic_add_24dp),
                    contentDescription = null,
                    tint = foregroundColor1
                )
                HSpacer()
                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.TopStart
                ) {
                    Icon(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable {
                                // Opens the dropdown; the menu's onDismissRequest sets the flag
                                // back to false.
                                viewModel.showMenu = true
                            },
                        painter = painterResource(id = R.drawable.ic_more_vert_24dp),
                        contentDescription = null,
                        tint = foregroundColor1
                    )
                    // The item list is rebuilt on each recomposition. The two sort entries differ
                    // only in the string passed to sortByTime. Reping and Clear data first raise a
                    // CONFIRM dialog through the shared trigger and do nothing when Cancel is
                    // chosen.
                    DropdownMenu(
                        expanded = viewModel.showMenu,
                        items = listOf(
                            DropdownMenuData(
                                icon = R.drawable.ic_shuffle_24dp,
                                onClick = { viewModel.shuffleServers() },
                                text = "Shuffle"
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_123_24dp,
                                onClick = { viewModel.sortByTime("NO") },
                                text = "Sort by New"
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_123_24dp,
                                onClick = { viewModel.sortByTime("ON") },
                                text = "Sort by Old"
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_network_ping_24dp,
                                onClick = {
                                    localDialogTrigger(
                                        LocalDialogData(
                                            isForceDialog = false,
                                            title = "Reping list",
                                            message = "Do you want to do this?",
                                            negativeText = "Cancel",
                                            positiveText = "Agree",
                                            onNegativeClick = {},
                                            onPositiveClick = {
                                                viewModel.pingAllServers()
                                            },
                                            type = LocalDialogType.CONFIRM
                                        )
                                    )
                                },
                                text = "Reping list"
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_delete_24dp,
                                onClick = {
                                    localDialogTrigger(
                                        LocalDialogData(
                                            isForceDialog = false,
                                            title = "Clear custom",
                                            message = "Your custom servers will be cleared. Do you want to do this?",
                                            negativeText = "Cancel",
                                            positiveText = "Agree",
                                            onNegativeClick = {},
                                            onPositiveClick = {
                                                scope.launch {
                                                    // Runs in the composition-bound scope, so leaving
                                                    // the screen cancels the clear if it is still
                                                    // suspended.
                                                    clearDataAfterCheck(viewModel, context)
                                                }
                                            },
                                            type = LocalDialogType.CONFIRM
                                        )
                                    )
                                },
                                text = "Clear data"
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_vertical_align_top_24dp,
                                onClick = {
                                    scope.launch {
                                        // scrollToItem is a suspending call, so it needs the
                                        // coroutine scope; it jumps to the first row without
                                        // animation.
                                        listState.scrollToItem(0)
                                    }
                                },
                                text = "Scroll top"
                            ),
                            DropdownMenuData(
                                icon = R.drawable.ic_arrow_back_ios_new_24dp,
                                onClick = { viewModel.popBackStack = true },
                                text = "Dashboard"
                            )
                        ),
                        onDismissRequest = { viewModel.showMenu = false }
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
                // The search bar is drawn after this list in the same Box and overlaps it. The
                // 64dp top padding while search is shown keeps the first rows from being hidden
                // under the bar.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        top = if (viewModel.showSearch) 64.dp else 0.dp
                    ),
                ) {
                    // Rows are identified by position because no key is given. The row content is
                    // built from the whole list and then called with this item scope and the
                    // index, so it picks its entry by index.
                    itemsIndexed(viewModel.listCustomData) { index, customData ->
                        ScreenCustomItemsIndexedContent(
                            items = viewModel.listCustomData,
                            view = viewModel,
                            trigger = localDialogTrigger,
                            context = context,
                            scope = scope
                        )(this, index)
                    }
                }
                // Each slide moves by the bar's full height (-it), so the bar enters from above
                // and leaves upward while fading.
                AnimatedVisibility(
                    visible = viewModel.showSearch,
                    modifier = Modifier.fillMaxWidth(),
                    enter = slideInVertically(
                        initialOffsetY = { -it }
                    ) + fadeIn(),
                    exit = slideOutVertically(
                        targetOffsetY = { -it }
                    ) + fadeOut(),
                ) {
                    // The keyboard controller can be null, which is why it is only used with a
                    // safe call.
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
                        // The content inside AnimatedVisibility is composed only while the bar is
                        // visible, so this requester and the effect below are recreated each time
                        // search opens, and focus is requested each time.
                        val focusRequester = remember { FocusRequester() }
                        LaunchedEffect(viewModel.showSearch) {
                            if (viewModel.showSearch) {
                                focusRequester.requestFocus()
                            }
                        }
                        // Starts from the view model's current search text with the cursor at the
                        // end, so reopening search shows the earlier query.
                        val textFieldValue = remember { mutableStateOf(
                            TextFieldValue(viewModel.searchText, TextRange(viewModel.searchText.length))
                        ) }
                        // Update TextFieldValue when viewModel.searchText changes (e.g., cleared)
                        LaunchedEffect(viewModel.searchText) {
                            // Comparing the texts first matters during normal typing:
                            // onValueChange has already made both texts equal, so the field is not
                            // rebuilt and the cursor does not jump to the end.
                            if (textFieldValue.value.text != viewModel.searchText) {
                                textFieldValue.value = TextFieldValue(
                                    viewModel.searchText,
                                    TextRange(viewModel.searchText.length)
                                )
                            }
                        }
                        // Each edit updates the local field value first and then passes only the
                        // text to onSearchTextChanged.
                        BasicTextField(
                            value = textFieldValue.value,
                            onValueChange = { newValue ->
                                textFieldValue.value = newValue
                                viewModel.onSearchTextChanged(newValue.text)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusRequester)
                                .onPreviewKeyEvent { keyEvent ->
                                    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                    // Only KeyDown events get this far, so each physical press
                                    // acts once, and the matching KeyUp passes through untouched.
                                    when (keyEvent.key) {
                                        // Tab closes the search and wipes the query; returning
                                        // true stops focus from moving to the next element.
                                        Key.Tab -> {
                                            focusManager.clearFocus()
                                            viewModel.clearSearchText()
                                            textFieldValue.value = TextFieldValue("")
                                            true
                                        }
                                        // Enter hides the keyboard and drops focus but keeps the
                                        // query; consuming the event stops the single-line field
                                        // from handling it.
                                        Key.Enter -> {
                                            keyboardController?.hide()
                                            focusManager.clearFocus()
                                            true
                                        }
                                        else -> false
                                    }
                                },
                            enabled = true,
                            readOnly = false,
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
                        // The clear icon is shown only while there is text, and it fades in and
                        // out with it.
                        AnimatedVisibility(
                            visible = textFieldValue.value.text.isNotEmpty(),
                            enter = fadeIn(),
                            exit = fadeOut()
                        ) {
                            Row(
                                modifier = Modifier,
                                verticalAlignment = Alignment.Top
                            ) {
                                HSpacer()
                                Icon(
                                    modifier = Modifier
                                        .size(18.dp)
                                        .clip(CircleShape)
                                        .clickable {
                                            // The local field is reset along with the view model
                                            // so the field empties at once instead of waiting for
                                            // the searchText effect.
                                            textFieldValue.value = TextFieldValue("")
                                            viewModel.clearSearchText()
                                        },
                                    painter = painterResource(id = R.drawable.ic_cancel_24dp),
                                    contentDescription = null,
                                    tint = foregroundColor1
                                )
                            }
                        }
                    }
                }
            }
        }
    )

    // The dialog lives only while showDialogAdd is true. Confirm forwards the three values with
    // the context to confirmAddServer and leaves closing to the view model.
    if (viewModel.showDialogAdd) {
        DialogAddVpnGate(
            onConfirmRequest = { hostname, isTcp, port ->
                viewModel.confirmAddServer(context, hostname, isTcp, port)
            },
            onDismissRequest = {
                viewModel.showDialogAdd = false
            }
        )
    }
}
