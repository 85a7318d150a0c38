/*
 * Exposes setDraft as a (String) -> Unit callback forwarding each text value to the view model.
 */
package net.cybetec.devtools.busybro

import net.cybetec.devtools.busybro.vm.BusyBroViewModel

internal class SetDraftReference(
    private val viewModel: BusyBroViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.setDraft(text)
    }
}
