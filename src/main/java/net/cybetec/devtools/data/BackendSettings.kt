package net.cybetec.devtools.data

import java.util.Properties

/** The backend's base URL and anon key, read from the shipped `backend.properties`. */
object BackendSettings {
    private val props = Properties().apply {
        BackendSettings::class.java.getResourceAsStream("/backend.properties")?.use { load(it) }
    }

    val baseUrl: String = props.getProperty("base_url").trimEnd('/')
    val anonKey: String = props.getProperty("anon_key")
}
