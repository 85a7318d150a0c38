/*
 * Exposes the view model's send action as a no-argument () -> Unit callback.
 */
package net.cybetec.devtools.busybro

import net.cybetec.devtools.busybro.vm.BusyBroViewModel

internal class SendReference(
    private val viewModel: BusyBroViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.send()
    }
}
