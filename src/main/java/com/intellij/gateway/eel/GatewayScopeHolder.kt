package com.intellij.gateway.eel

import kotlinx.coroutines.CoroutineScope

// An application service; the host gives it the application's scope.
class GatewayScopeHolder(val coroutineScope: CoroutineScope)
