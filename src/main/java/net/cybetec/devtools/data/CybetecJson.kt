package net.cybetec.devtools.data

import kotlinx.serialization.json.Json

/** The app's Json: backend rows carry keys the app's types do not declare. */
val cybetecJson: Json = Json { ignoreUnknownKeys = true }
