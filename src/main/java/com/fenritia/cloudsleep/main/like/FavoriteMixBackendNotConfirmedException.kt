/*
 * Reports, as an illegal-state failure, that a favorite mix was not confirmed.
 */
package com.fenritia.cloudsleep.main.like

class FavoriteMixBackendNotConfirmedException(
    message: String,
) : IllegalStateException(message)
