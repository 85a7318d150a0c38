package net.cybetec.devtools.i18n

/** Devolve o padrão cru — útil em testes e como substituto seguro. */
object IdentityMessageEngine : MessageEngine {
    /**
     * Ignores locale and args, so placeholders such as {name} stay literal.
     */
    override fun format(pattern: String, locale: String, args: Map<String, Any?>): String = pattern
}
