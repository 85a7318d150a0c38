/*
 * Exposes the view model's retryLast action as a no-argument () -> Unit callback.
 */
package net.cybetec.devtools.busybro

import net.cybetec.devtools.busybro.vm.BusyBroViewModel

internal class RetryLastReference(
    private val viewModel: BusyBroViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retryLast()
    }
}
