package ai.asleep.asleepsdk.recorder

import java.util.LinkedList

/**
 * Queue of recorded file paths.
 *
 * **/
internal class FileQueue {
    private val queue = LinkedList<SeqFilePath>()

    val queueLength get() = queue.size

    fun enqueue(seqFilePath: SeqFilePath){
        try{
            queue.add(seqFilePath)
        } catch (e: IllegalStateException){
            // TODO: no more queue space
            e.printStackTrace()
        } catch (e: ClassCastException){
            // TODO: class casting
            e.printStackTrace()
        } catch (e: IllegalArgumentException){
            // TODO: illegal argument input
            e.printStackTrace()
        }
    }
    /** Take a path from queue in FIFO.
     *
     * @return a path of queue's head. null if queue is empty.
     * **/
    fun dequeue(): SeqFilePath?{
        var filePath: SeqFilePath? = null
        try {
            filePath = queue.remove()
        } catch (e: NoSuchElementException){
            // TODO: handle empty exception
            e.printStackTrace()
        }
        return filePath
    }
}
