/*
 * Renders a traffic filter panel with a search field above two horizontally scrolling chip rows,
 * all driven by one immutable TrafficFilterState. No control changes state itself. Each one copies
 * the filter with one field changed and passes that copy to onFilterChange, so the caller must
 * store it and recompose for the UI to follow. Category chips come from ContentCategory.FILTERABLE
 * with counts from categoryCounts, and a second row offers scheme, method and host toggles, all
 * drawn through ToggleChip.
 */
package net.cybetec.devtools.ui.traffic.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.cybetec.devtools.ui.traffic.model.ContentCategory
import net.cybetec.devtools.ui.traffic.model.SecureFilter
import net.cybetec.devtools.ui.traffic.model.TrafficFilterState

@Composable
fun FilterBar(
    filter: TrafficFilterState,
    categoryCounts: (ContentCategory) -> Int,
    methods: List<String>,
    hosts: List<String>,
    onFilterChange: (TrafficFilterState) -> Unit,
    searchPlaceholder: String,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {

        // The field shows filter.search, so typed text only appears if the caller stores the copy
        // emitted on each keystroke.
        OutlinedTextField(
            value = filter.search,
            onValueChange = { onFilterChange(filter.copy(search = it)) },
            placeholder = { Text(searchPlaceholder) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        // Category chips (filterable subset + counts)
        CategoryChipRow(filter, categoryCounts, onFilterChange)

        // Quick chips: HTTPS/HTTP, Method, Host
        LazyRow(contentPadding = PaddingValues(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            item {
                // Tapping HTTPS while selected resets secure to ALL, and tapping it from INSECURE
                // switches straight to SECURE, so at most one scheme chip is selected.
                ToggleChip(
                    label = "HTTPS",
                    selected = filter.secure == SecureFilter.SECURE,
                    onClick = {
                        onFilterChange(filter.copy(
                            secure = if (filter.secure == SecureFilter.SECURE) SecureFilter.ALL else SecureFilter.SECURE
                        ))
                    }
                )
            }
            item {
                ToggleChip(
                    label = "HTTP",
                    selected = filter.secure == SecureFilter.INSECURE,
                    onClick = {
                        onFilterChange(filter.copy(
                            secure = if (filter.secure == SecureFilter.INSECURE) SecureFilter.ALL else SecureFilter.INSECURE
                        ))
                    }
                )
            }
            // Matching ignores case. With method "get", the "GET" chip shows as selected and a tap
            // clears method to null. Otherwise a tap stores the chip's own spelling.
            items(methods.size) { index ->
                val m = methods[index]
                ToggleChip(
                    label = m,
                    selected = filter.method.equals(m, ignoreCase = true),
                    onClick = { onFilterChange(filter.copy(method = if (filter.method.equals(m, ignoreCase = true)) null else m)) }
                )
            }
            // Hosts use the same case-insensitive toggle as methods, with null meaning no host
            // restriction.
            items(hosts.size) { index ->
                val h = hosts[index]
                ToggleChip(
                    label = h,
                    selected = filter.host.equals(h, ignoreCase = true),
                    onClick = { onFilterChange(filter.copy(host = if (filter.host.equals(h, ignoreCase = true)) null else h)) }
                )
            }
        }
    }
}

@Composable
private fun CategoryChipRow(
    filter: TrafficFilterState,
    categoryCounts: (ContentCategory) -> Int,
    onFilterChange: (TrafficFilterState) -> Unit
) {
    LazyRow(contentPadding = PaddingValues(vertical = 2.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Category chips do not toggle off: tapping the selected one emits the same category again
        // instead of clearing it.
        items(ContentCategory.FILTERABLE.size) { index ->
            val cat = ContentCategory.FILTERABLE[index]
            val count = categoryCounts(cat)
            // A count of 3 gives the key followed by " 3", while a zero count or the ALL category
            // shows the key alone.
            val label = if (count > 0 && cat != ContentCategory.ALL) "${cat.key} $count" else cat.key
            val selected = filter.category == cat
            ToggleChip(
                label = label,
                selected = selected,
                onClick = { onFilterChange(filter.copy(category = cat)) }
            )
        }
    }
}

@Composable
private fun ToggleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The border gets the current selected flag, so its look follows the selection together with
    // the chip.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
        )
    )
}
