package com.sydetia.idvpn

private class IndexedItemType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every item has a null content type; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // An index outside the list throws here, as in IndexedItemKey.
        items[index]
        return null
    }
}
