/*
 * Function value that strips leading and trailing whitespace from a string.
 */
package com.fenritia.cloudsleep.mixsquare.domain

internal val trimText: (String) -> String = String::trim
