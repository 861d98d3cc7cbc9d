/*
 * Fetches a remote page as text in the given scope, awaits it and prints it with the current
 * thread name.
 */
package com.fenritia.cloudsleep.main

import com.tellalor.net.Get
import kotlinx.coroutines.CoroutineScope

suspend fun getRemoteMainData(scope: CoroutineScope){
    val productResponse = scope.Get<String>("http://www.baidu.com").await()

    println("Current Thread: ${Thread.currentThread().name} ----- $productResponse")
}
