package com.sydetia.idvpn

class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // The item is looked up, but no content type is assigned
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
