package lambdas

import com.fenritia.cloudsleep.leaderboard.SleepLeaderboardType
import com.fenritia.cloudsleep.utils.SignedRequestParams
import netrequest.RequestBuilder

/** A page query of a list (the leaderboard): the bearer token, the signature and the page as a form. */
class OutboxListQuery(
    private val token: String,
    private val sig: SignedRequestParams,
    private val type: SleepLeaderboardType,
    private val limit: Int,
    private val page: Int,
) : (RequestBuilder) -> Unit {
    override fun invoke(request: RequestBuilder) {
        request.header("Authorization", "Bearer $token")
        request.body(
            request.buildFormUrlEncodedBody {
                add("type", type.wireValue)
                add("limit", limit.toString())
                add("page", page.toString())
                add("timestamp", sig.timestamp)
                add("nonce", sig.nonce)
                sig.signVersion?.let { add("signVersion", it) }
                add("sign", sig.sign)
            },
        )
    }
}
