package com.sydetia.idvpn

class IndexedItemKey(
    private val key: ((index: Int, item: Any?) -> Any),
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Passes the item at the index to the caller's key lambda; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
