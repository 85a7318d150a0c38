package net.cybetec.devtools.ui.editors.model

import net.cybetec.devtools.capture.mitm.SslProxyMatcher

/**
 * 호스트 스코프 리스트(`sslProxyDomains`, `pausedDomains` 등) 편집·매칭 도우미 — JVM 순수.
 * 매칭은 capture [SslProxyMatcher]에 위임한다.
 */
object HostScope {
    /** 입력을 정규화: trim + lowercase + `scheme://` 및 경로 제거 (`https://app.x.com/a` → `app.x.com`). */
    fun normalize(raw: String): String {
        var s = raw.trim().lowercase()
        val i = s.indexOf("://")
        if (i >= 0) s = s.substring(i + 3)
        val slash = s.indexOf('/')
        if (slash >= 0) s = s.substring(0, slash)
        return s
    }

    /** 저장 가능 스코프인가 — 비어있지 않고 정규화 후 공백 없음. */
    fun isValid(raw: String): Boolean {
        val h = normalize(raw)
        // Blank input normalizes to "" and fails; so does an inner space, as in "a b.com".
        return h.isNotEmpty() && h.none { it.isWhitespace() }
    }

    /** 중복 제거 추가(대소문자 무시). 무효 또는 기존 원소면 list 불변. */
    fun add(list: List<String>, raw: String): List<String> {
        if (!isValid(raw)) return list
        val h = normalize(raw)
        // Case-insensitive, so an older mixed-case entry still blocks its lowercase duplicate.
        return if (list.any { it.equals(h, ignoreCase = true) }) list else list + h
    }

    /** `host`를 정규화하지 않고 대소문자 무시 매칭으로 제거. */
    fun remove(list: List<String>, host: String): List<String> = list.filterNot { it.equals(host, ignoreCase = true) }

    /** `host`가 list의 어떤 패턴과 매칭되는가 — [SslProxyMatcher] 위임. */
    fun matches(host: String, list: List<String>): Boolean = SslProxyMatcher.matches(host, list)
}
