package com.sydetia.idvpn

class ScreenHistoryItemKey(
    val key: (Int,ScreenHistoryData) -> Any,
    val items: List<ScreenHistoryData>,
): (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws if the index is outside items; the key is built from both the index and its item.
        return key.invoke(index,items[index])
    }
}
