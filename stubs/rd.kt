// Stand-in for the host's glue from a Disposable to an rd Lifetime.
package com.intellij.openapi.rd

import com.intellij.util.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime

fun Disposable.createLifetime() = Lifetime(job)
