/*
 * Keeps the leaderboard screen's state and fetches boards from the backend. The presenter holds
 * one immutable LeaderboardState and replaces it through updateState, which tells the attached
 * view to redraw. loadLeaderboard marks the state as loading and starts the fetch in the given
 * scope, and showLeaderboard turns a fetched page into state. LeaderboardModel builds the signed
 * requests: fetchLeaderboard for a page of a board, and UserRepository.getUser for the caller's
 * own name and rank.
 */
package com.fenritia.cloudsleep.leaderboard

import api.BaseUrlProvider
import com.fenritia.cloudsleep.login.ApiResponse
import com.fenritia.cloudsleep.utils.QueryParam
import com.fenritia.cloudsleep.utils.RequestSigner
import com.fenritia.cloudsleep.utils.UserSession
import com.tellalor.mvp.BasePresenter
import com.tellalor.mvp.Destroyable
import com.tellalor.mvp.Marker
import com.tellalor.net.Get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The leaderboard screen, told when the presenter's state changes. */
interface UploadDatabases : Marker {
    fun onDataChanged()
}

class LeaderboardPresenter(private val lifecycleScope: CoroutineScope) :
    BasePresenter<UploadDatabases, LeaderboardModel>() {

    /**
     * Only updateState assigns it, so every change reaches the view.
     */
    var state = LeaderboardState()
        private set
    var job: Job? = null
    /**
     * loadLeaderboard captures the value current at its call and passes it into the page load.
     */
    var requestId = 0

    /** The request whose answer is still wanted (requestId). */
    val activeRequest: Int get() = requestId
    /**
     * Keyed by board type, so it holds at most one LeaderboardData per board.
     */
    val cache = mutableMapOf<SleepLeaderboardType, LeaderboardData>()
    val meta = Meta("云朵用户")
    val enrollment = Enrollment(meta.placeholderName)
    val strings = Strings("排行榜加载失败，请稍后再试")

    class Meta(val placeholderName: String)
    class Strings(val defaultError: String)

    /** Names the current user: the placeholder until the user's name is known. */
    class Enrollment(placeholder: String) {
        val rank = Rank(placeholder)

        class Rank(val label: String)

        // The names are joined without a separator and trimmed, and a blank result falls back to
        // the placeholder. For example, ("张", "三") gives 张三, and (" ", "") gives 云朵用户.
        fun formatName(firstName: String, lastName: String): String =
            "$firstName$lastName".trim().ifBlank { rank.label }
    }

    override fun createModel() = LeaderboardModel(lifecycleScope)

    fun updateState(newState: LeaderboardState) {
        state = newState
        // When no view is attached, the safe call skips the notice, but state still changes.
        view?.onDataChanged()
    }

    /** Loads page 1 of [type] as the current request (requestId). */
    fun loadLeaderboard(type: SleepLeaderboardType) {
        val id = requestId
        // The current items stay in place while loading. error is cleared so an earlier failure
        // message is not kept during the new load.
        updateState(state.copy(type = type, loading = true, error = null))
        // The token is read once, when this line runs, and passed to the page load together with
        // the captured id. The launched coroutine is kept in job.
        job = lifecycleScope.launch { loadLeaderboardPage(UserSession.accessToken(), type, id) }
    }

    fun applyCached(type: SleepLeaderboardType, data: LeaderboardData) = showLeaderboard(type, data)

    fun showLeaderboard(type: SleepLeaderboardType, data: LeaderboardData) {
        updateState(
            state.copy(
                type = type,
                loading = false,
                items = data.list,
                nextPage = if (data.list.size >= PAGE_SIZE) 2 else null,
                error = null,
                currentUser = data.currentUser?.let {
                    // Fields are mapped by position: isOnList to isRanked, badgeCode to badgeType
                    // and badgeName to badgeImage.
                    LeaderboardCurrentUser(it.isOnList, it.rank, it.badgeCode, it.badgeName)
                },
            ),
        )
    }

    companion object {
        /**
         * The page size that showLeaderboard compares against to decide whether a next page
         * exists.
         */
        const val PAGE_SIZE = 50
    }
}

/** The leaderboard's requests to the backend. */
class LeaderboardModel(private val scope: CoroutineScope) : Destroyable {
    val userRepository = UserRepository()

    suspend fun fetchLeaderboard(token: String, type: SleepLeaderboardType, limit: Int): ApiResponse<LeaderboardData> {
        val url = BaseUrlProvider.url("/api/sleep/leaderboard")
        val params = listOf(
            QueryParam("type", type.wireValue),
            QueryParam("limit", limit.toString()),
            QueryParam("page", "1"),
        )
        // The signature covers the method, the url, the query params and the content type.
        // sleepLeaderboardFetch then sends the request with that signature and the token.
        val sig = RequestSigner.sign("POST", url, params, contentType = "application/x-www-form-urlencoded")
        val response = sleepLeaderboardFetch(scope, url, token, sig, type, limit)
        val code = response.code
        // The HTTP status code goes to the parser together with the body.
        return SleepLeaderboardParser(response.readBodySafely(), code).parse()
    }

    override fun destroy() = Unit

    class User(val firstName: String, val lastName: String, val rank: Int)

    inner class UserRepository {
        /** The user's name and place on the total board; null when the backend has no such user. */
        suspend fun getUser(id: String): User? {
            val url = BaseUrlProvider.url("/api/sleep/leaderboard/me")
            val sig = RequestSigner.sign("GET", url, listOf(QueryParam("userId", id)))
            // The signature values travel as query parameters next to userId. The bearer token is
            // read at this moment and sent in the Authorization header.
            val body = scope.Get<String>(
                "$url?userId=$id&timestamp=${sig.timestamp}&nonce=${sig.nonce}&signVersion=${sig.signVersion}&sign=${sig.sign}",
            ) { header("Authorization", "Bearer ${UserSession.accessToken()}") }.await()
            // A body that is not a JSON object throws JSONException. A missing or non-object data
            // field gives null.
            val data = JSONObject(body).optJSONObject("data") ?: return null
            // Missing fields become empty strings and rank 0, since the opt getters return
            // defaults.
            return User(data.optString("firstName"), data.optString("lastName"), data.optInt("rank"))
        }
    }
}
