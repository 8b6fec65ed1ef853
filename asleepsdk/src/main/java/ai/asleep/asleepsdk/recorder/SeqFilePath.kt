/*
 * Pairs a file path with its sequence number as an immutable value.
 */
package ai.asleep.asleepsdk.recorder

data class SeqFilePath(val filePath: String, val seqNum: Int)
