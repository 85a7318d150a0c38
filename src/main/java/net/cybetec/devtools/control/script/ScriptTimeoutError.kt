package net.cybetec.devtools.control.script

/**
 * Thrown when a user script exceeds its wall-clock limit. Declared as an
 * [Error] rather than an [Exception].
 */
class ScriptTimeoutError : Error("script exceeded wall-clock limit")
