/*
 * Six editor routes; declaration order fixes each constant's ordinal.
 */
package net.cybetec.devtools.ui.editors

public enum class EditorRoute {
    BLOCK_RULES,
    SCRIPTS,
    BREAKPOINTS,
    DECRYPT_SCOPE,
    PAUSED_DOMAINS,
    DEVICES,
}
