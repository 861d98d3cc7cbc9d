/*
 * Holds one setting entry, identified only by its immutable name.
 */
package com.fenritia.cloudsleep.models

data class SettingBean(val name: String)
