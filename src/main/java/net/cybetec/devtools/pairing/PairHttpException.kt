/*
 * Keeps the status code and full body, but the message shows only the first 300 body characters.
 */
package net.cybetec.devtools.pairing

class PairHttpException(val statusCode: Int, val body: String) :
    Exception("device-pair HTTP $statusCode: ${body.take(300)}")
