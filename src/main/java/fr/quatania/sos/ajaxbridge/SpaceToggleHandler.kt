/*
 * Toggle callback that selects the given space's id when checked; unchecking does nothing.
 */
package fr.quatania.sos.ajaxbridge

private class SpaceToggleHandler(
    private val onSelectSpace: (String) -> Unit,
    private val space: AjaxSpace
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) onSelectSpace(space.id)
    }
}
