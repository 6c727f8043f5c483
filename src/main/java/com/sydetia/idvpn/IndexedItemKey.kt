package com.sydetia.idvpn

class IndexedItemKey(
    private val key: ((index: Int, item: Any?) -> Any),
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Gives the key function both the index and the item at it; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
