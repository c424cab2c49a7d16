package fr.quatania.sos

// Maps an item index to the content type of the item at that index
class HistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws from the items lookup, as for keys.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
