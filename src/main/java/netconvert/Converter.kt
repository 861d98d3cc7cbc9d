package netconvert

import com.tellalor.net.exception.ConvertException
import okhttp3.Request
import okhttp3.Response
import java.lang.reflect.Type

/** The converter of the answer to this request. Every request of the net module has [DefaultConverter]. */
fun Request.converter(): DefaultConverter = DefaultConverter

/**
 * Turns an answer into the type the caller asked for: [Response] itself (left open: the caller
 * reads and closes it, whatever its status), or the body as a [String] (read and closed here).
 */
object DefaultConverter {

    fun convert(succeed: Type, response: Response): Any? = when (succeed) {
        Response::class.java -> response
        String::class.java -> response.use { it.body?.string().orEmpty() }
        else -> {
            response.close()
            throw ConvertException(response, "No converter for $succeed")
        }
    }
}
