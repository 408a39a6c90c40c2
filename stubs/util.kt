// Stand-in for the host's Disposable of a coroutine scope, disposed when the scope's job ends.
package com.intellij.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.job

class Disposable(val job: Job)

fun CoroutineScope.asDisposable() = Disposable(coroutineContext.job)
