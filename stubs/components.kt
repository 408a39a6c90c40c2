// Stand-in for the host's application services, made once with the application's scope.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

@PublishedApi internal val services = ConcurrentHashMap<Class<*>, Any>()
@PublishedApi internal val applicationScope = CoroutineScope(SupervisorJob())

suspend inline fun <reified T : Any> serviceAsync(): T =
  services.computeIfAbsent(T::class.java) { it.constructors.single().newInstance(applicationScope) } as T
