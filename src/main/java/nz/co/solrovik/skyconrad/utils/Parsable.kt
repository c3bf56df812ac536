/*
 * Contract for items identified by an id of type T, used by findByID.
 */
package nz.co.solrovik.skyconrad.utils

interface Parsable<out T> {
    val id: T
}
