package com.fenritia.cloudsleep.community

/** The server's answer to the community group config: its code, message and the config (obj). */
data class CommunityGroupResult(val code: Int, val message: String, val obj: CommunityGroupConfig?) {
    val statusCode: Int get() = code
    val config: CommunityGroupConfig? get() = obj
    val error: String get() = message
}
