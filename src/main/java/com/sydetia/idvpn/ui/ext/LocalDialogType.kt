/*
 * Lists seven dialog kinds: confirm, filter, input, multi, select, share, toast.
 */
package com.sydetia.idvpn.ui.ext

enum class LocalDialogType { CONFIRM, FILTER, INPUT, MULTI, SELECT, SHARE, TOAST }
