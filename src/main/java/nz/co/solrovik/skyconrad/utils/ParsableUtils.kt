/*
 * Linear scan that returns the first item whose id equals the given one, or throws a
 * RuntimeException naming the array class.
 */
package nz.co.solrovik.skyconrad.utils

fun <P, T> findByID(items: Array<P>, id: T): P where P : Parsable<T> =
        items.firstOrNull { it.id == id }
                ?: throw RuntimeException("Unknown ID \"$id\" for parsable: \"${items.javaClass.name}\"")
