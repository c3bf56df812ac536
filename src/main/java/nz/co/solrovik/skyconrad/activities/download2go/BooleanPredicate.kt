/*
 * Passes each Boolean through unchanged, so an RxJava filter using it keeps only true values.
 */
package nz.co.solrovik.skyconrad.activities.download2go

import io.reactivex.functions.Predicate

internal object BooleanPredicate : Predicate<Boolean> {
    override fun test(it: Boolean): Boolean {
        return it;
    }
}
