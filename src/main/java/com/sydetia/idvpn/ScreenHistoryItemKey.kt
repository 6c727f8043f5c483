package com.sydetia.idvpn

class ScreenHistoryItemKey(
    val key: (Int,ScreenHistoryData) -> Any,
    val items: List<ScreenHistoryData>,
): (Int) -> Any {
    override fun invoke(p1: Int): Any {
        // Throws if p1 is outside items; the key is built from both the index and its item.
        return key.invoke(p1,items[p1])
    }
}
