package net.cybetec.devtools.i18n

/**
 * Formatador ICU pra placeholders {name} dentro de strings.
 */
class IcuFormatter(private val engine: MessageEngine = IcuMessageEngine) {

    /**
     * Formata [pattern] usando a engine de mensagem configurada.
     * Strings sem { ou ' fast-path passam direto.
     */
    fun format(pattern: String, locale: String, args: Map<String, Any?> = emptyMap()): String {
        // Fast-path: sem placeholders ICU ou aspas — nada a interpolar
        if (!pattern.contains('{') && !pattern.contains('\'')) return pattern

        // Any exception from the engine, including a malformed pattern, yields the raw pattern, so
        // callers never see a throw.
        return runCatching {
            engine.format(pattern, locale, args)
        }.getOrElse { pattern } // nunca quebre — volte pro cru em erro de sintaxe.
    }
}
