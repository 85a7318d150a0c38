/*
 * Exposes sendSuggested as a (String) -> Unit callback that passes the given text to the view
 * model.
 */
package net.cybetec.devtools.busybro

import net.cybetec.devtools.busybro.vm.BusyBroViewModel

private class SendSuggestedReference(
    private val viewModel: BusyBroViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.sendSuggested(text)
    }
}
