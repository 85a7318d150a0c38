/*
 * Exposes the view model's attachment removal as a (Long) -> Unit callback taking the attachment
 * id.
 */
package net.cybetec.devtools.busybro

import net.cybetec.devtools.busybro.vm.BusyBroViewModel

internal class RemoveAttachmentReference(
    private val viewModel: BusyBroViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.removeAttachment(id)
    }
}
