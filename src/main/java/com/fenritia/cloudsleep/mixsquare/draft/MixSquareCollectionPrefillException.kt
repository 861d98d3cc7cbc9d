package com.fenritia.cloudsleep.mixsquare.draft

/**
 * 收藏素材准备失败异常，携带具体的预填充失败原因。
 */
class MixSquareCollectionPrefillException(val failure: MixSquareCollectionPrefillFailure) : IllegalStateException(failure.name)
