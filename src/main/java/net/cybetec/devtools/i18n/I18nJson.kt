package net.cybetec.devtools.i18n

import kotlinx.serialization.json.Json

/** Json for the i18n manifest and slices; newer manifests may carry keys this build does not know. */
internal val i18nJson: Json = Json { ignoreUnknownKeys = true }
