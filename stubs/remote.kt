// Stand-in for the host's SSH credentials: key login.
package com.intellij.remote

data class RemoteCredentials(val host: String, val port: Int, val userName: String, val privateKeyFile: String)
