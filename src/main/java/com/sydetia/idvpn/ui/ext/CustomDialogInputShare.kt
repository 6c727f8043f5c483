/*
 * Shows a modal dialog where the user fills in the settings for sharing a listener: a port plus
 * fields that depend on the protocol, with icons that fill some fields with generated values.
 * DialogInputShare keeps each field in its own remembered state, seeded from its arguments. It
 * passes the trimmed values to the caller only when the positive button is tapped. TextFieldShare
 * is the single-line bordered input it uses for every field, drawing a hint while its value is
 * empty. Nothing is saved here; the caller gets the values through onPositiveShareClick or the
 * negative callback.
 */
package com.sydetia.idvpn.ui.ext

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.sydetia.idvpn.R
import com.sydetia.idvpn.Utils
import com.sydetia.idvpn.ui.theme.negativeColor as themeNegativeColor
import com.sydetia.idvpn.ui.theme.positiveColor as themePositiveColor
import com.sydetia.idvpn.ui.theme.backgroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor1
import com.sydetia.idvpn.ui.theme.foregroundColor2
import com.sydetia.idvpn.ui.theme.surfaceColor

/**
 * The share* parameters are starting values only; edits stay inside this composable until the
 * positive button sends them on. title drives the default-port hint, while shareProtocol picks
 * which field group appears. A button appears only when both its text and its callback are
 * non-null. With isForceDialog true, back press and outside taps cannot close the dialog.
 */
@Composable
fun DialogInputShare(
    isForceDialog: Boolean = false,
    negativeColor: Color = themeNegativeColor,
    negativeText: String? = null,
    onNegativeClick: (() -> Unit)? = null,
    onPositiveShareClick: ((String, String, String, String, String, String, String, String, String) -> Unit)? = null,
    positiveColor: Color = themePositiveColor,
    positiveText: String? = null,
    shareMethod: String = "",
    sharePass: String = "",
    sharePort: String = "",
    sharePrivateKey: String = "",
    shareProtocol: String = "",
    sharePublicKey: String = "",
    shareShortIds: String = "",
    shareSni: String = "",
    shareUUID: String = "",
    shareUser: String = "",
    title: String
) {
    // remember(key) drops local edits and reseeds from the argument whenever the caller passes a
    // different value. Across ordinary recompositions the typed text survives. Each local var
    // shadows its parameter of the same name, so later code in the body reads the editable state.
    var selectedMethod by remember(shareMethod) { mutableStateOf(shareMethod) }
    var sharePass by remember(sharePass) { mutableStateOf(sharePass) }
    // This one is remembered with no key, so a new sharePort argument from the caller does not
    // replace what is shown; it is only read on first composition.
    var sharePort by remember { mutableStateOf(sharePort) }
    var sharePrivateKey by remember(sharePrivateKey) { mutableStateOf(sharePrivateKey) }
    var sharePublicKey by remember(sharePublicKey) { mutableStateOf(sharePublicKey) }
    var shareUUID by remember(shareUUID) { mutableStateOf(shareUUID) }
    var shareShortIds by remember(shareShortIds) { mutableStateOf(shareShortIds) }
    var shareSni by remember(shareSni) { mutableStateOf(shareSni) }
    var shareUser by remember(shareUser) { mutableStateOf(shareUser) }

    // usePlatformDefaultWidth = false lets the Card below span the screen width minus its own 16dp
    // side padding, instead of the platform dialog width.
    Dialog(
        onDismissRequest = {
            if (!isForceDialog) {
                // Back press and outside taps are already disabled when isForceDialog is true;
                // this check also keeps a dismiss request from reaching the negative callback in
                // that case.
                onNegativeClick?.invoke()
            }
        },
        properties = DialogProperties(
            dismissOnBackPress = !isForceDialog,
            dismissOnClickOutside = !isForceDialog,
            usePlatformDefaultWidth = false
        )
    ) {
        // The background is drawn at 95% opacity, so whatever is behind the dialog shows faintly
        // through.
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
            border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // Port shown in the hint when the field is blank, picked from the first word of the title
                val defaultPort = sharePort.ifEmpty {
                    // Example: title "SOCKS5 proxy" splits to ["SOCKS5", "proxy"], giving "1080";
                    // "Shadowsocks" gives "8388"; any other first word, or a title of just "",
                    // falls to "8443". The hint only shows while sharePort is empty, so the typed
                    // value the ifEmpty branch returns never appears in it. The port here comes
                    // from title, while the field group below comes from shareProtocol.
                    when (title.split(" ").getOrNull(0)) {
                        "SOCKS5" -> "1080"
                        "HTTP" -> "8080"
                        "XTLS" -> "8443"
                        "Shadowsocks" -> "8388"
                        else -> "8443"
                    }
                }

                // Custom Title
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                VSpacer(8.dp)

                //Server Port
                Text(
                    text = "Listen port:",
                    color = foregroundColor2,
                    fontSize = 12.sp
                )
                // The number keyboard is only a hint to the input method; typed text is not
                // checked, so non-digits can still reach the callback.
                TextFieldShare(
                    value = sharePort,
                    onValueChange = {
                        sharePort = it
                    },
                    hint = "Default $defaultPort",
                    keyboardType = KeyboardType.Number
                )

                // After this gap, the fields shown depend on shareProtocol: "XTLS", "Shadowsocks",
                // or "SOCKS5"/"HTTP". Any other value shows no extra fields. Hidden fields still
                // keep their seeded state, and that state is still passed to the callback.
                VSpacer(8.dp)

                //Show option
                when (shareProtocol) {
                    "XTLS" -> {
                        //UUID
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The Spacer with weight(1f) pushes the generator icon to the right
                            // edge. HSpacer keeps a minimum gap so a long label never touches the
                            // icon.
                            Text(
                                text = "UUID:",
                                color = foregroundColor2,
                                fontSize = 12.sp
                            )

                            //Space
                            Spacer(modifier = Modifier.weight(1f))
                            HSpacer(16.dp)

                            // The same generator icon pattern repeats for private key, short IDs
                            // and password: a 24dp clipped icon whose tap overwrites the field
                            // state. The field below then recomposes with the new value.
                            Icon(
                                painter = painterResource(id = R.drawable.ic_genetics_24dp),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(shape = CircleShape)
                                    .clickable {
                                        // The tap replaces any UUID the user typed. The hint says
                                        // a blank value is filled in automatically, but nothing in
                                        // this dialog does that; blank is passed on as "".
                                        shareUUID = Utils.generateUUID()
                                    },
                                tint = MaterialTheme.colorScheme.error
                            )
                        }

                        TextFieldShare(
                            value = shareUUID,
                            onValueChange = {
                                shareUUID = it
                            },
                            hint = "Auto generate if blank...",
                            keyboardType = KeyboardType.Text
                        )

                        VSpacer(8.dp)

                        //Private Key
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Private key (server):",
                                color = foregroundColor2,
                                fontSize = 12.sp
                            )

                            //Space
                            Spacer(modifier = Modifier.weight(1f))
                            HSpacer(16.dp)

                            Icon(
                                painter = painterResource(id = R.drawable.ic_genetics_24dp),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(shape = CircleShape)
                                    .clickable {
                                        // One tap fills both key fields together: the pair's first
                                        // element goes to the private key and its second to the
                                        // public key. This keeps the two from a single generated
                                        // pair. Typing into either field afterwards can break that
                                        // match.
                                        val keyPair = Utils.generateCurve25519()
                                        sharePrivateKey = keyPair.first
                                        sharePublicKey = keyPair.second
                                    },
                                tint = MaterialTheme.colorScheme.error
                            )
                        }

                        // The private key and public key fields can also be edited by hand.
                        // Nothing here checks them as Base64 or checks that they belong together.
                        TextFieldShare(
                            value = sharePrivateKey,
                            onValueChange = {
                                sharePrivateKey = it
                            },
                            hint = "Base64 private key...",
                            keyboardType = KeyboardType.Text
                        )

                        VSpacer(8.dp)

                        //Public key
                        Text(
                            text = "Public key (client):",
                            color = foregroundColor2,
                            fontSize = 12.sp
                        )
                        // The public key has no generator icon of its own; it is only filled by
                        // the private-key icon above or by typing.
                        TextFieldShare(
                            value = sharePublicKey,
                            onValueChange = {
                                sharePublicKey = it
                            },
                            hint = "Base64 public key...",
                            keyboardType = KeyboardType.Text
                        )

                        VSpacer(8.dp)

                        //Short Ids
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Short IDs:",
                                color = foregroundColor2,
                                fontSize = 12.sp
                            )

                            //Space
                            Spacer(modifier = Modifier.weight(1f))
                            HSpacer(16.dp)

                            Icon(
                                painter = painterResource(id = R.drawable.ic_genetics_24dp),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(shape = CircleShape)
                                    .clickable {
                                        shareShortIds = Utils.generateShortIds()
                                    },
                                tint = MaterialTheme.colorScheme.error
                            )
                        }
                        // Short IDs are free text sent as one string; any splitting or checking
                        // happens wherever the callback sends them.
                        TextFieldShare(
                            value = shareShortIds,
                            onValueChange = {
                                shareShortIds = it
                            },
                            hint = "e.g., 16a70f2b...",
                            keyboardType = KeyboardType.Text
                        )

                        VSpacer(8.dp)

                        //SNI
                        Text(
                            text = "SNI:",
                            color = foregroundColor2,
                            fontSize = 12.sp
                        )
                        // A blank SNI is passed as "", and the hint only describes the default the
                        // user sees.
                        TextFieldShare(
                            value = shareSni,
                            onValueChange = {
                                shareSni = it
                            },
                            hint = "Default www.microsoft.com",
                            keyboardType = KeyboardType.Text
                        )
                    }

                    "Shadowsocks" -> {
                        // The method list is rebuilt on each recomposition. The "2022-" prefix
                        // marks the entries that need the special key generator below.
                        val listMethod =
                            listOf(
                                "aes-256-gcm",
                                "chacha20-ietf-poly1305",
                                "xchacha20-ietf-poly1305",
                                "2022-blake3-aes-128-gcm",
                                "2022-blake3-aes-256-gcm",
                                "2022-blake3-chacha20-poly1305"
                            )
                        Text(
                            text = "Encryption method:",
                            color = foregroundColor2,
                            fontSize = 12.sp
                        )
                        // Picking a method always regenerates the password, replacing any typed
                        // one. Example: choosing "2022-blake3-aes-128-gcm" calls
                        // generateShadowsocks2022Key with that name, while "aes-256-gcm" calls
                        // generateSecureNum. The new selectedMethod is read right away, so the
                        // matching generator is chosen in the same handler.
                        DropdownList(
                            listMethod,
                            {
                                selectedMethod = it
                                sharePass = if (selectedMethod.startsWith("2022-")) {
                                    Utils.generateShadowsocks2022Key(selectedMethod)
                                } else {
                                    Utils.generateSecureNum()
                                }
                            },
                            selectedMethod
                        )

                        VSpacer(8.dp)

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Password:",
                                color = foregroundColor2,
                                fontSize = 12.sp
                            )

                            //Space
                            Spacer(modifier = Modifier.weight(1f))
                            HSpacer(16.dp)

                            Icon(
                                painter = painterResource(id = R.drawable.ic_genetics_24dp),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(24.dp)
                                    .clip(shape = CircleShape)
                                    .clickable {
                                        // This matches the choice the dropdown makes, so
                                        // regenerating a password keeps the same generator for the
                                        // selected method. If the method is still "" (nothing
                                        // picked), startsWith fails and generateSecureNum is used.
                                        sharePass =
                                            if (shareProtocol == "Shadowsocks" && selectedMethod.startsWith(
                                                    "2022-"
                                                )
                                            ) {
                                                Utils.generateShadowsocks2022Key(selectedMethod)
                                            } else {
                                                Utils.generateSecureNum()
                                            }
                                    },
                                tint = MaterialTheme.colorScheme.error
                            )
                        }

                        // KeyboardType.Password only changes the suggested keyboard.
                        // BasicTextField here has no visual transformation, so the password stays
                        // readable on screen.
                        TextFieldShare(
                            value = sharePass,
                            onValueChange = {
                                sharePass = it
                            },
                            hint = "Required for Shadowsocks...",
                            keyboardType = KeyboardType.Password
                        )
                    }

                    "SOCKS5", "HTTP" -> {
                        //USER
                        Text(
                            text = "Username:",
                            color = foregroundColor2,
                            fontSize = 12.sp
                        )

                        // SOCKS5 and HTTP share one branch: username and password both accept
                        // blank. The two use the same sharePass state as the Shadowsocks field, so
                        // switching the protocol keeps whatever password was entered.
                        TextFieldShare(
                            value = shareUser,
                            onValueChange = {
                                shareUser = it
                            },
                            hint = "Leave blank if not in use...",
                            keyboardType = KeyboardType.Text
                        )

                        VSpacer(8.dp)

                        //Password
                        Text(
                            text = "Password:",
                            color = foregroundColor2,
                            fontSize = 12.sp
                        )

                        // Blank username and password are passed as "" after trimming; deciding
                        // what blank means is left to the callback.
                        TextFieldShare(
                            value = sharePass,
                            onValueChange = {
                                sharePass = it
                            },
                            hint = "Leave blank if not in use...",
                            keyboardType = KeyboardType.Password
                        )
                    }
                }

                // HLSpacer separates the input fields from the action row.
                HLSpacer()

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    // Action buttons
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The button calls onNegativeClick directly without closing the dialog
                        // itself; the caller must stop showing DialogInputShare, or it stays on
                        // screen.
                        if (negativeText != null && onNegativeClick != null) {
                            TextButton(
                                onClick = onNegativeClick,
                            ) {
                                Text(
                                    text = negativeText,
                                    color = negativeColor,
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                        }

                        // The separator depends only on the two texts. If a text is set but its
                        // callback is null, the separator still shows next to a missing button.
                        if (negativeText != null && positiveText != null) {
                            VLSpacer()
                        }

                        // The nine values are sent in a fixed order: port, user, password, method,
                        // private key, public key, UUID, short IDs, SNI. Each is trimmed, so "
                        // 8443 " arrives as "8443". All are sent whatever the protocol, including
                        // fields that were never shown. An empty port is sent as "" rather than
                        // the default in the hint.
                        if (positiveText != null && onPositiveShareClick != null) {
                            TextButton(
                                onClick = {
                                    onPositiveShareClick(
                                        sharePort.trim(),
                                        shareUser.trim(),
                                        sharePass.trim(),
                                        selectedMethod.trim(),
                                        sharePrivateKey.trim(),
                                        sharePublicKey.trim(),
                                        shareUUID.trim(),
                                        shareShortIds.trim(),
                                        shareSni.trim()
                                    )
                                }
                            ) {
                                Text(
                                    text = positiveText,
                                    color = positiveColor,
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless: the caller owns value and must write back changes through onValueChange, or typed
 * characters are dropped on the next recomposition.
 */
@Composable
fun TextFieldShare(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType
) {
    // The first padding leaves 8dp outside the border between fields. The second insets the text
    // 8dp inside it; the modifier order decides which side of the border each gap falls on.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .border(
                width = 1.dp,
                color = MaterialTheme.colorScheme.primary,
                shape = RoundedCornerShape(8.dp)
            )
            .padding(8.dp)
    ) {
        // singleLine = true keeps the field to one scrolling line, so pressing enter does not add
        // a newline to values such as keys.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.primary,
                fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            decorationBox = { innerTextField ->
                Box {
                    // The hint is drawn in the same Box and only while the text is empty. Because
                    // this reads the value argument, it disappears as soon as the caller writes
                    // back the first character.
                    if (value.isEmpty()) {
                        Text(
                            text = hint,
                            style = TextStyle(
                                color = surfaceColor,
                                fontFamily = MaterialTheme.typography.bodyMedium.fontFamily
                            )
                        )
                    }
                    // innerTextField is always composed, even while the hint is showing, so the
                    // cursor and input still work when empty. It is drawn after the hint, so it
                    // sits on top.
                    innerTextField()
                }
            }
        )
    }
}
