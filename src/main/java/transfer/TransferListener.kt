package transfer

/**
 * A listener to the upload or download of a request's body, as the request's tags keep them
 * (UploadListeners, DownloadListeners). Nothing in the app reports progress to one yet.
 */
interface TransferListener
