/*
 * Builds the app-filter screen: a top bar with a search toggle, an add button and an overflow
 * menu, over either a progress spinner or a lazy list of app rows, with an animated search bar
 * drawn on top of the list. The screen keeps its state in ScreenAppFilterViewModel: it reads the
 * model's flags (loading, showSearch, showMenu, popBackStack, localDialogData, searchText) and
 * sends every user action back through the model's methods. Dialogs and navigation are driven as
 * events: the model sets a field and a LaunchedEffect keyed on that field shows the dialog or pops
 * the back stack. The search bar keeps its own TextFieldValue for cursor handling and passes only
 * the text to the model.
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.focus.FocusDirection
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
import com.sydetia.idvpn.ui.ext.DropdownMenu
import com.sydetia.idvpn.ui.ext.DropdownMenuData
import com.sydetia.idvpn.ui.ext.HSpacer
import com.sydetia.idvpn.ui.ext.LocalDialogData
import com.sydetia.idvpn.ui.ext.LocalDialogType
import com.sydetia.idvpn.ui.ext.LocalDialogTrigger
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1
import com.sydetia.idvpn.ui.theme.positiveColor
import com.sydetia.idvpn.ui.theme.surfaceColor
import kotlinx.coroutines.launch

@Composable
fun ScreenAppFilter(navController: NavController, viewMain: viewMain) {
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so the same
    // model and its state persist across recompositions and configuration changes instead of being
    // rebuilt on each call.
    val model: ScreenAppFilterViewModel = viewModel()
    val localDialogTrigger = LocalDialogTrigger.current
    val localDialogData = model.localDialogData
    val mContext = LocalContext.current
    // The as? cast gives null rather than throwing when the context is not an Activity, and in
    // that case the model is never initialized below.
    val mActivity = mContext as? Activity
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()

    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        mActivity?.let { model.initialize(it) }
    }

    // Restarts whenever the model publishes new dialog data: it forwards the data to the shared
    // dialog trigger and then clears it. The clear changes the key to null, which relaunches the
    // effect, but the let block then skips, so each dialog is shown once.
    LaunchedEffect(localDialogData) {
        localDialogData?.let { data ->
            localDialogTrigger.invoke(data)
            model.clearLocalDialogData()
        }
    }

    // Pops only when the flag is true. The Dashboard menu item sets it, so navigation goes through
    // the model rather than being called directly from the menu lambda.
    LaunchedEffect(model.popBackStack) {
        if (model.popBackStack) navController.popBackStack()
    }

    // System back is intercepted here and pops the back stack directly, without going through the
    // model's popBackStack flag.
    BackHandler { navController.popBackStack() }

    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundColor1)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 16.dp)
                    .height(48.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The search icon and the title together form one tap target that toggles the
                // search bar. A null indication removes the ripple, and the interaction source is
                // remembered so that one instance is kept across recompositions.
                Row(
                    modifier = Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) {
                        // showSearch also drives the list's top padding and the overlay's
                        // visibility further down, so this single toggle changes both.
                        model.showSearch = !model.showSearch
                    },
                    verticalAlignment = Alignment.CenterVertically,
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
                    Text(text = model.titleApps, color = foregroundColor1)
                }
                // The weighted spacer takes up all the free width, which pushes the add and menu
                // icons to the end of the bar.
                Spacer(modifier = Modifier.weight(1f))
                Icon(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .clickable {
                            // The add action gets the context in its current form, which is not
                            // the possibly-null Activity cast.
                            model.addApp(mContext)
                        },
                    painter = painterResource(id = R.drawable.ic_add_24dp),
                    contentDescription = null,
                    tint = foregroundColor1
                )
                HSpacer()
                // Wrapping the menu icon and the dropdown in one Box anchors the dropdown to that
                // icon's position.
                Box(contentAlignment = Alignment.TopStart) {
                    Icon(
                        modifier = Modifier
                            .size(24.dp)
                            .clip(CircleShape)
                            .clickable { model.showMenu = true },
                        painter = painterResource(id = R.drawable.ic_more_vert_24dp),
                        contentDescription = null,
                        tint = foregroundColor1
                    )
                    // The dropdown takes its visibility from model.showMenu and resets the flag in
                    // the trailing dismiss lambda. The sort direction is passed as the strings
                    // "AZ" or "ZA", which the model's sort methods receive unchanged.
                    DropdownMenu(
                        model.showMenu, listOf(
                            DropdownMenuData(R.drawable.ic_shuffle_24dp,
                                text = "Shuffle",
                                onClick = {
                                    model.shuffleApps(mContext)
                                }),
                            DropdownMenuData(R.drawable.ic_sort_by_alpha_24dp,
                                text = "Sort name A~Z",
                                onClick = {
                                    model.sortByName("AZ")
                                }),
                            DropdownMenuData(R.drawable.ic_sort_by_alpha_24dp,
                                text = "Sort name Z~A",
                                onClick = {
                                    model.sortByName("ZA")
                                }),
                            DropdownMenuData(R.drawable.ic_sort_by_alpha_24dp,
                                text = "Sort id A~Z",
                                onClick = {
                                    model.sortByPackageName("AZ")
                                }),
                            DropdownMenuData(R.drawable.ic_sort_by_alpha_24dp,
                                text = "Sort id Z~A",
                                onClick = {
                                    model.sortByPackageName("ZA")
                                }),
                            DropdownMenuData(R.drawable.ic_ear_sound_24dp,
                                text = "Select all",
                                onClick = {
                                    model.selectAll(mContext)
                                }),
                            DropdownMenuData(R.drawable.ic_cancel_24dp,
                                text = "Unselect all",
                                onClick = {
                                    model.unselectAll(mContext)
                                }),
                            DropdownMenuData(R.drawable.ic_delete_24dp,
                                text = "Clear data",
                                onClick = {
                                    localDialogTrigger.invoke(
                                        LocalDialogData(
                                            title = "Clear custom",
                                            message = "Your custom apps will be cleared. Do you want to do this?",
                                            positiveText = "Agree",
                                            negativeText = "Cancel",
                                            onPositiveClick = {
                                                scope.launch {
                                                    // The clear runs only after the user confirms the
                                                    // dialog. It is launched in the composition-bound
                                                    // scope, so it is cancelled if the screen leaves
                                                    // composition before it finishes.
                                                    clearCustomAfterCheck(model, mContext)
                                                }
                                            },
                                            onNegativeClick = {
                                                // Nothing
                                            },
                                            type = LocalDialogType.CONFIRM,
                                        )
                                    )
                                }),
                            DropdownMenuData(R.drawable.ic_vertical_align_top_24dp,
                                text = "Scroll top",
                                onClick = {
                                    scope.launch {
                                        // scrollListToStart receives the same listState that the
                                        // LazyColumn below uses, so this moves the list that is on
                                        // screen.
                                        scrollListToStart(listState)
                                    }
                                }),
                            DropdownMenuData(R.drawable.ic_arrow_back_ios_new_24dp,
                                text = "Dashboard",
                                onClick = {
                                    model.popBackStack = true
                                })
                        )
                    ) { model.showMenu = false }
                }
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // While the model is loading, the spinner replaces the list entirely. listState is
            // remembered outside this branch, so the same state object is handed back to the list
            // when loading ends.
            if (model.loading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(64.dp),
                        color = positiveColor,
                        strokeWidth = 8.dp,
                        trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.95f)
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(top = if (model.showSearch) 64.dp else 0.dp)
                ) {
                    // AppFilterItemContent is given the whole list, and the function it returns is
                    // called with the row index. The item parameter is not used, so each row looks
                    // up its data by index.
                    itemsIndexed(model.listAppFilterData) { index, item ->
                        AppFilterItemContent(
                            model.listAppFilterData,
                            model,
                            mContext,
                            scope
                        )(index)
                    }
                }
            }
            // Declared after the list inside the same Box, so it is drawn above it.
            // slideInVertically { -it } starts the bar one full height above its place, so it
            // slides down from the top edge and slides back up on exit.
            AnimatedVisibility(
                modifier = Modifier.fillMaxWidth(),
                visible = model.showSearch,
                enter = slideInVertically { -it } + fadeIn(),
                exit = slideOutVertically { -it } + fadeOut(),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(backgroundColor1)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Created inside the AnimatedVisibility content, so a new requester is made
                    // each time the bar enters composition.
                    val focusRequester = remember { FocusRequester() }

                    // Focuses the field once the bar is shown, so the user can type straight away
                    // without tapping it.
                    LaunchedEffect(model.showSearch) {
                        if (model.showSearch) {
                            focusRequester.requestFocus()
                        }
                    }

                    val textStyle = TextStyle(
                        color = MaterialTheme.colorScheme.primary,
                        fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                    )

                    val searchText = model.searchText

                    // remember has no key, so the field is seeded from model.searchText only when
                    // the bar enters composition, with the cursor at the end: for "abc" the
                    // selection is TextRange(3). Later changes to the model's text reach this
                    // field only through the effect below.
                    val localSearchText = remember {
                        mutableStateOf(
                            TextFieldValue(
                                text = searchText,
                                selection = TextRange(searchText.length)
                            )
                        )
                    }
                    // Copies the model's text back only when it has become empty, for example
                    // after clearSearchText. Non-empty values are not copied, so the local value
                    // keeps its own selection while typing.
                    LaunchedEffect(searchText) {
                        if (model.searchText.isEmpty()) {
                            localSearchText.value = localSearchText.value.copy(
                                text = model.searchText,
                                selection = TextRange(model.searchText.length)
                            )
                        }
                    }
                    val textFieldFocusManager = LocalFocusManager.current
                    // The keyboard controller can be null in some environments, which is why it is
                    // only called through ?.hide().
                    val imeController = LocalSoftwareKeyboardController.current
                    BasicTextField(
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusRequester)
                            .onPreviewKeyEvent {
                                // Only key-down events are handled. Key-up events return false and
                                // pass through to the field unchanged.
                                if (it.type == KeyEventType.KeyDown) {
                                    when (it.key) {
                                        // Enter drops focus and hides the keyboard but keeps
                                        // the query and the filtered list.
                                        Key.Enter, Key.NumPadEnter -> {
                                            textFieldFocusManager.clearFocus(true)
                                            imeController?.hide()
                                            true
                                        }

                                        // Down and Up move focus to the neighbouring focusable in
                                        // that direction. Returning true consumes the key so the
                                        // text field does not also handle it.
                                        Key.DirectionDown -> {
                                            textFieldFocusManager.moveFocus(FocusDirection.Down)
                                            true
                                        }

                                        Key.DirectionUp -> {
                                            textFieldFocusManager.moveFocus(FocusDirection.Up)
                                            true
                                        }

                                        // Moves a collapsed cursor one place right, clamped to the
                                        // text length. With "ab" and the cursor at 2, min(3, 2)
                                        // keeps it at 2. When a range is selected nothing changes,
                                        // but the key is still consumed.
                                        Key.DirectionRight -> {
                                            val current = localSearchText.value
                                            if (current.selection.collapsed) {
                                                localSearchText.value = current.copy(
                                                    selection = TextRange(
                                                        (current.selection.end + 1).coerceAtMost(current.text.length)
                                                    )
                                                )
                                            }
                                            true
                                        }

                                        // This is the mirror of the Right case: the cursor moves
                                        // one place left and is clamped at 0, so a cursor at 0
                                        // stays at 0. Selections are left as they are.
                                        Key.DirectionLeft -> {
                                            val current = localSearchText.value
                                            if (current.selection.collapsed) {
                                                localSearchText.value = current.copy(
                                                    selection = TextRange(
                                                        (current.selection.start - 1).coerceAtLeast(0)
                                                    )
                                                )
                                            }
                                            true
                                        }

                                        else -> false
                                    }
                                } else {
                                    // Non-key-down events return false so the field's default
                                    // handling still applies.
                                    false
                                }
                            },
                        value = localSearchText.value,
                        onValueChange = { value ->
                            localSearchText.value = value
                            model.onSearchTextChanged(value.text)
                        },
                        textStyle = textStyle,
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                        decorationBox = { innerTextField ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder is checked against the local text, not the
                                // model's, so it reappears as soon as the field is emptied. It is
                                // drawn in the same Box under the inner field.
                                if (localSearchText.value.text.isEmpty()) {
                                    Text(
                                        modifier = Modifier,
                                        text = "Search here...",
                                        style = textStyle.copy(
                                            color = surfaceColor,
                                        )
                                    )
                                }
                                innerTextField()
                            }
                        }
                    )
                    // The clear button follows the local text, fading in at the first character
                    // and out when the field is empty.
                    AnimatedVisibility(
                        visible = localSearchText.value.text.isNotEmpty(),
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
                                        // The local value is reset directly as well as through the
                                        // model. The sync effect above only fires when the model's
                                        // searchText key changes, so if the model text was already
                                        // empty, this line alone is what empties the field.
                                        localSearchText.value = TextFieldValue("")
                                        model.clearSearchText()
                                    },
                                painter = painterResource(R.drawable.ic_cancel_24dp),
                                contentDescription = null,
                                tint = foregroundColor1
                            )
                        }
                    }
                }
            }
        }
    }
}
