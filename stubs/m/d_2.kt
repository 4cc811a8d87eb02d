// Stand-in: androidx.collection.LongSparseArray under the obfuscated names the app calls.
package m

import androidx.collection.LongSparseArray

class d_2<E> : LongSparseArray<E>() {
    fun e(key: Long): E? = get(key)

    fun a(key: Long, value: E) = put(key, value)

    fun j(key: Long) = remove(key)

    fun g() = isEmpty
}
