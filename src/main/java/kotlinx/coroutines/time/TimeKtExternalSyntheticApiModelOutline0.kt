/*
 * Four static forwarders, each performing one property read, lookup or constructor call and
 * returning the result unchanged; they hold no state, so calls need no order.
 */
package kotlinx.coroutines.time

import java.util.StringJoiner
import java.util.concurrent.CompletableFuture

import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

import me.zhanghai.android.materialprogressbar.internal.DrawableContainerCompat

// Static wrappers that keep API calls out of line from their callers.
object TimeKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun layoutDirectionOf(compat: DrawableContainerCompat): Int {
        return compat.layoutDirection
    }

    @JvmStatic
    fun getFromCache(cache: `ClassValueCtorCache$cache$1`, clazz: Class<*>): Any? {
        return cache.get(clazz)
    }

    @JvmStatic
    fun newStringJoiner(delimiter: CharSequence?, prefix: CharSequence?, suffix: CharSequence?): StringJoiner {
        return StringJoiner(delimiter, prefix, suffix)
    }

    @JvmStatic
    fun newCompletableFuture(): CompletableFuture<Any?> {
        // Creates a new, not yet completed future; Any? lets callers complete it with any value,
        // including null.
        return CompletableFuture<Any?>()
    }
}
