package net.cybetec.devtools.i18n

import android.icu.text.MessageFormat
import android.icu.util.ULocale

/**
 * Engine de formatação de mensagem via ICU4J (android.icu.text.MessageFormat).
 * Chame [format] via [IcuFormatter.format].
 */
object IcuMessageEngine : MessageEngine {

    override fun format(pattern: String, locale: String, args: Map<String, Any?>): String {
        val ulocale = ULocale.forLanguageTag(locale)
        // The pattern is parsed here, so a syntax error throws before any argument is read;
        // IcuFormatter catches it.
        val mf = MessageFormat(pattern, ulocale)
        // android.icu.text.MessageFormat.format espera Map<String, Object> — cada valor deve
        // ser um Object não-nullable. Troca qualquer null incidental por string vazia.
        val safe = HashMap<String, Any>(args.size)
        for ((k, v) in args) safe[k] = v ?: ""
        return mf.format(safe)
    }
}
