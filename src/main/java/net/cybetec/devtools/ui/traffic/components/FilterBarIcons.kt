package net.cybetec.devtools.ui.traffic.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Shared search icon used by the filter bar. */
internal object FilterBarIcons {
    /**
     * Held in an object, so every use shares one lambda instance.
     */
    var search: @Composable () -> Unit = {
        Icon(Icons.Filled.Search, contentDescription = null)
    }
}
