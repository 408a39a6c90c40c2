// Stand-in for the rd Lifetime: it ends when its job does.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.Job

class Lifetime(private val job: Job) {
  fun onTermination(action: () -> Unit) {
    job.invokeOnCompletion { action() }
  }
}
