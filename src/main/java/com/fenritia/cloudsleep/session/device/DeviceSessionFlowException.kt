/*
 * Failure in the device session flow; reason also becomes the exception message.
 */
package com.fenritia.cloudsleep.session.device

internal class DeviceSessionFlowException(
    val reason: String
) : IllegalStateException(reason)
