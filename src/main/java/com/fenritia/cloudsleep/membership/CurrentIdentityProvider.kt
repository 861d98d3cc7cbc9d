/*
 * Exposes the session's current-identity lookup as a function value, through which membership code
 * reads the account snapshot.
 */
package com.fenritia.cloudsleep.membership

import com.fenritia.cloudsleep.session.AccountIdentitySnapshot
import com.fenritia.cloudsleep.session.SessionManager

internal typealias CurrentIdentityProvider = () -> AccountIdentitySnapshot

internal val currentIdentityProvider: CurrentIdentityProvider = SessionManager::currentIdentity
