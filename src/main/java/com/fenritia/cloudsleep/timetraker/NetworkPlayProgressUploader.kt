package com.fenritia.cloudsleep.timetraker

/**
 * Passed, with no arguments, as the uploader by the retry worker.
 */
internal class NetworkPlayProgressUploader
