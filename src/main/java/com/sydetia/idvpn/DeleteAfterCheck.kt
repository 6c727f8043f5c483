/*
 * Deletes a record's server by uuid once antiRobotCheck returns true; otherwise nothing happens.
 */
package com.sydetia.idvpn

import android.content.Context

internal suspend fun deleteAfterCheck(
    view: ScreenCustomViewModel,
    context: Context,
    record: ScreenHistoryData
) {
    if (view.antiRobotCheck()) {
        view.deleteServer(context, record.uuid)
    }
}
