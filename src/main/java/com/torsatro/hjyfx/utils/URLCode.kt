package com.torsatro.hjyfx.utils

import java.net.URLEncoder

/**
 * URLEncoder uses form encoding: a space becomes "+" rather than "%20".
 */
object URLCode {

    /**
     * str encoded for a URL in UTF-8.
     */
    fun toURLEncoded(str: String): String = URLEncoder.encode(str, "UTF-8")
}
