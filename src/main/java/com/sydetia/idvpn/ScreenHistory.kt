/*
 * Draws the history screen: a top bar with a search toggle and an overflow menu of list actions, a
 * lazy list of history entries, and a search field that slides in over the top of that list.
 * Nearly all state lives in ScreenHistoryViewModel. Click handlers write flags such as showSearch,
 * showMenu and popBackStack, the UI reads them back, and LaunchedEffects keyed on those values
 * react by navigating or forwarding dialogs. The Reping and Clear actions run only from the
 * positive button of a confirm dialog. Search text is held twice, as a local TextFieldValue that
 * keeps text and cursor and as viewModel.searchText, and the two are kept in step in both
 * directions.
 */
package com.sydetia.idvpn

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
import androidx.compose.ui.input.key.onPreviewKeyEvent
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
import com.sydetia.idvpn.ui.ext.DropdownMenu
import com.sydetia.idvpn.ui.ext.DropdownMenuData
import com.sydetia.idvpn.ui.ext.HSpacer
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogTrigger
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1
import com.sydetia.idvpn.ui.theme.surfaceColor
import kotlinx.coroutines.launch

@Composable
fun ScreenHistory(
    navController: NavController,
    viewMain: viewMain
) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // object and its state come back on every recomposition rather than being rebuilt.
    val viewModel: ScreenHistoryViewModel = viewModel()
    // This one trigger shows both the dialogs the ViewModel posts and the confirm dialogs built by
    // the menu items below.
    val localDialogTrigger = LocalDialogTrigger.current
    val context = LocalContext.current
    // This scope is tied to this composable's place in composition, so the clear and scroll
    // coroutines launched from click handlers are cancelled if the screen leaves composition
    // before they finish.
    val scope = rememberCoroutineScope()
    // The list state is hoisted here so the menu's Scroll top action and the LazyColumn act on the
    // same scroll position.
    val listState = rememberLazyListState()

    // Initialize ViewModel
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once each time the screen enters composition and is not
        // repeated on recomposition.
        viewModel.initialize(context, viewMain)
    }

    // Dialog data posted by the ViewModel (the anti-robot check) is forwarded to the shared dialog
    // trigger and then cleared, so it is shown once.
    LaunchedEffect(viewModel.localDialogData) {
        // A null value means no dialog is waiting, so nothing is triggered or cleared.
        viewModel.localDialogData?.let { dialogData ->
            localDialogTrigger(dialogData)
            viewModel.clearLocalDialogData()
        }
    }

    // Reselect saves SELECT-SERVER and sets the flag; popping returns to the dashboard, which
    // reads the saved server.
    LaunchedEffect(viewModel.popBackStack) {
        // The effect restarts whenever the flag's value changes, and this check keeps a change to
        // false from popping the stack.
        if (viewModel.popBackStack) {
            navController.popBackStack()
        }
    }

    // System back pops directly and does not go through the popBackStack flag that the Dashboard
    // menu item sets.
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
                // Remembered so the same source survives recomposition, and with indication set to
                // null the icon and title row toggles search without a ripple.
                val searchInteractionSource = remember { MutableInteractionSource() }
                Row(
                    modifier = Modifier.clickable(
                        interactionSource = searchInteractionSource,
                        indication = null
                    ) {
                        // This one flag drives both the search bar's slide animation and the 64 dp
                        // top padding of the list.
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
                // The weighted spacer takes all free width, which pushes the overflow icon to the
                // end of the row.
                Spacer(modifier = Modifier.weight(1f))
                // The icon and the DropdownMenu share this Box so that the menu is anchored at the
                // icon's position.
                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.TopStart
                ) {
                    Icon(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable {
                                // Clicking only sets the flag, and onDismissRequest is the place
                                // that sets it back to false.
                                viewModel.showMenu = true
                            },
                        painter = painterResource(id = R.drawable.ic_more_vert_24dp),
                        contentDescription = null,
                        tint = foregroundColor1
                    )
                    // The two sort items pass the codes "NO" and "ON" to sortByTime and are
                    // labelled new and old. Reping and Clear only build a CONFIRM dialog, so their
                    // work runs solely on the positive click. The Dashboard item sets
                    // popBackStack, and the effect above then pops the stack.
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
                                            title = "Clear history",
                                            message = "Your history will be cleared. Do you want to do this?",
                                            negativeText = "Cancel",
                                            positiveText = "Agree",
                                            onNegativeClick = {},
                                            onPositiveClick = {
                                                scope.launch {
                                                    // This runs in the screen's scope, launched from the
                                                    // dialog's positive callback, so leaving the screen
                                                    // cancels it partway through.
                                                    antiRobotCheckAndClear(viewModel, context)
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
                                        // This works on listState, the same state object the
                                        // LazyColumn below uses, so the visible list scrolls.
                                        scrollToTop(listState)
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
                // The list is read once per recomposition, and the key, contentType and row
                // content all index into this same list so that they agree for each position.
                val list = viewModel.listHistoryData
                // The 64 dp top padding applies only while search is shown, so the first row
                // starts below the search bar drawn over the list. For example, with showSearch
                // true the first item begins 64 dp down, and with it false it begins at 0 dp.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(
                        top = if (viewModel.showSearch) 64.dp else 0.dp
                    ),
                ) {
                    // Keyed by the entry's uuid, so a ping result or reorder keeps each row's state.
                    items(
                        count = list.size,
                        key = ScreenHistoryItemKey({ _, item -> item.uuid }, list),
                        contentType = ScreenHistoryItemContentType(list)
                    ) { index ->
                        with(ScreenHistoryItemContent(list, viewModel, localDialogTrigger, context)) {
                            // The row is drawn by invoking the content object, built from the
                            // list, ViewModel, dialog trigger and context, with this row's index.
                            invoke(index)
                        }
                    }
                }
                // Declared after the LazyColumn in the same Box, this is drawn on top of the list.
                // Its offset of -it is its own height, so it slides in from just above its resting
                // place while fading.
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
                    // The keyboard controller and focus manager are captured here so the backspace
                    // key handler on the field can use them.
                    val keyboardController = LocalSoftwareKeyboardController.current
                    val focusManager = LocalFocusManager.current
                    // The order of modifiers matters: the first padding gives an outer margin, the
                    // border is drawn inside it, and the last 16 dp padding spaces the text away
                    // from the border.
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
                        // Remembered so the requester that the effect focuses is the same one
                        // attached to the text field.
                        val focusRequester = remember { FocusRequester() }
                        // This content is composed only while search is visible or animating, so
                        // the effect runs when the bar appears and again whenever showSearch
                        // changes.
                        LaunchedEffect(viewModel.showSearch) {
                            requestSearchFocus(viewModel, focusRequester)
                        }
                        // The initial cursor sits at the end of the existing text, so searchText
                        // "abc" gives TextRange(3). The state is remembered once, and any later
                        // change from the ViewModel arrives through the effect below.
                        val textFieldValue = remember { mutableStateOf(
                            TextFieldValue(viewModel.searchText, TextRange(viewModel.searchText.length))
                        ) }
                        // This restarts on every change to searchText, including changes made by
                        // this field's own onValueChange and by clearSearchText.
                        LaunchedEffect(viewModel.searchText) {
                            syncSearchText(viewModel, textFieldValue)
                        }
                        // The local value is set first so the cursor and selection are kept, and
                        // only the plain text is passed to the ViewModel.
                        BasicTextField(
                            value = textFieldValue.value,
                            onValueChange = { newValue ->
                                textFieldValue.value = newValue
                                viewModel.onSearchTextChanged(newValue.text)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .focusRequester(focusRequester)
                                .onPreviewKeyEvent(
                                    BackspaceClosesSearch(focusManager, keyboardController, viewModel, textFieldValue)
                                ),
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
                                    // The placeholder shows only while the local text is empty,
                                    // and it sits in the same Box beneath the real field.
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
                        // The clear icon fades in only while the field holds text, so there is
                        // nothing to clear when it is hidden.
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
                                            // This clears only the ViewModel's text, and the field
                                            // empties when the searchText effect copies that
                                            // change back.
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
}
