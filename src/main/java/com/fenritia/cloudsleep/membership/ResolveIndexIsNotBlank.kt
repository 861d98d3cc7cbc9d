/*
 * A reusable predicate that gives false for empty or whitespace-only strings.
 */
package com.fenritia.cloudsleep.membership

internal object ResolveIndexIsNotBlank : (String) -> Boolean {
    override fun invoke(p0: String): Boolean = p0.isNotBlank()
}
