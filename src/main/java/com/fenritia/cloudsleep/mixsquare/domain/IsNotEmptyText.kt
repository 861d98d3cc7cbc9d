/*
 * Function value reporting whether a string has at least one character.
 */
package com.fenritia.cloudsleep.mixsquare.domain

internal val isNotEmptyText: (String) -> Boolean = String::isNotEmpty
