// Stand-in for the outside org.jetbrains.security library: who asks the malicious-package server,
// sent with each request.
package org.jetbrains.security

data class ClientData(val product: String, val version: String)
