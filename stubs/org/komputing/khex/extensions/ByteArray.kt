// Stand-in for KHex, which the registries here don't serve: the one extension that is called.
package org.komputing.khex.extensions

fun ByteArray.toNoPrefixHexString() = toHexString()
