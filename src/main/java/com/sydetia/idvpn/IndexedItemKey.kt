package com.sydetia.idvpn

private class IndexedItemKey(
    private val items: List<Any?>,
    private val key: (Int, Any?) -> Any,
) : (Int) -> Any {
    /**
     * Gives the key function both the index and the item at it.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
