package net.cybetec.devtools

import net.cybetec.devtools.busybro.auth.SessionTokenProvider

/** 에디터 바인딩에 넘기는 fresh-token 위임. */
internal class EditorBindingsFreshToken(private val model: AppViewModel) {
    /**
     * A null result passes straight through to the editor binding unchanged.
     */
    suspend operator fun invoke(): String? = model.graph.sessionTokens.freshToken()
}
