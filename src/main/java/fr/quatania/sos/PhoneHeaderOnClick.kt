/*
 * Click handler object whose invocation returns without performing any action.
 */
package fr.quatania.sos

private object PhoneHeaderOnClick : () -> Unit{
    override fun invoke() {
        }
}
