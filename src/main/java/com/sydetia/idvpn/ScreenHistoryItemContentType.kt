/*
 * Gives every history row a null content type, though indexing items first makes out-of-range
 * indexes throw.
 */
package com.sydetia.idvpn

class ScreenHistoryItemContentType(
    val items: List<ScreenHistoryData>,
): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
