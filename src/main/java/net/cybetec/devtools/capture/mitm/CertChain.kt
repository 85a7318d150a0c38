package net.cybetec.devtools.capture.mitm

import java.security.PrivateKey
import java.security.cert.X509Certificate

/**
 * Leaf-first identity for one host: the minted leaf, the served chain (leaf followed by the
 * CA cert) and the leaf's private key. Equality ignores [chain].
 */
data class CertChain(
    val leaf: X509Certificate,
    val chain: Array<X509Certificate>,
    val privateKey: PrivateKey,
) {
    /**
     * chain is left out because Array equality is by reference. The same leaf and key count as the
     * same identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CertChain) return false
        return leaf == other.leaf && privateKey == other.privateKey
    }

    /**
     * Must agree with equals, so it hashes only leaf and privateKey.
     */
    override fun hashCode(): Int {
        var result = leaf.hashCode()
        result = 31 * result + privateKey.hashCode()
        return result
    }
}
