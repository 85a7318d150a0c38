/*
 * Three enum constants, ALL, SECURE and INSECURE, give a filter's choices.
 */
package net.cybetec.devtools.ui.traffic.model

enum class SecureFilter { ALL, SECURE, INSECURE }
