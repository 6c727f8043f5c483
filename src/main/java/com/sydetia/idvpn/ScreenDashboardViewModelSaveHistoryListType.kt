/*
 * Gson type token that keeps the MutableList<ScreenHistoryData> element type for deserializing
 * history lists.
 */
package com.sydetia.idvpn

import com.google.gson.reflect.TypeToken

internal class ScreenDashboardViewModelSaveHistoryListType : TypeToken<MutableList<ScreenHistoryData>>()
