/*
 * Holds the login reply: user ids, session token, red-packet and real-name flags.
 */
package com.torsatro.hjyfx.data.bean

data class LoginBean(

    val user_id: String,
    val token: String,
    val user_id_mini: String,
    val received_red: Boolean,//true表示红包已经领取过 不能继续领取
    val is_real_name:Boolean
)
