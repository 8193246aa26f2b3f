/*
 * A growable FIFO ring buffer with no locking of its own. A null slot means free, so null items
 * are refused: the queue is empty when the slot at pollIndex is null and full when the slot at
 * addIndex is taken, which also tells the two apart when both indexes are equal. add() grows the
 * array by bufferIncrementSize slots when full, moving the items to the front; poll(), peek(),
 * find() and remove() walk from pollIndex toward addIndex.
 */
package com.htc.sunny2;

import com.htc.album.AlbumUtility.Log;

public class Queue<T> {

    private String name = "sunnyQueue";
    private int bufferIncrementSize = 16;

    private T buffer[] = null;
    private int addIndex = 0;
    private int pollIndex = 0;

    public Queue(String queueName) {
        name = queueName;
    }

    /**
     * Exchanges storage and both indexes in constant time; the name and growth step stay with each
     * queue.
     */
    public void swapWith(Queue<T> b) {
        if(b == null) {
            Log.e(name, "swap NG");
            return;
        }

        // swap buffer
        T[] bufferTemp = buffer;
        buffer = b.buffer;
        b.buffer = bufferTemp;

        // swap index
        int addIndexTemp = addIndex;
        addIndex = b.addIndex;
        b.addIndex = addIndexTemp;

        int pollIndexTemp = pollIndex;
        pollIndex = b.pollIndex;
        b.pollIndex = pollIndexTemp;
    }

    /**
     * Returns false and leaves the queue unchanged unless newBufferSize is positive, larger than
     * the current array, and both indexes are in range.
     */
    private boolean extendBuffer(int newBufferSize) {
        boolean result = false;
        Log.i(name, "extendBuffer() " + newBufferSize);
        T[] newBuffer = null;
        int index = 0;
        int count = 0;

        if(newBufferSize <= 0) {
            Log.e(name, "newBufferSize NG " + newBufferSize);
            return result;
        }

        if(buffer != null && buffer.length >= newBufferSize) {
            Log.e(name, "newBufferSize NG " + buffer.length + " " + newBufferSize);
            return result;
        }

        if(buffer != null && (addIndex >= buffer.length || pollIndex >= buffer.length)) {
            Log.e(name, "extendBuffer() NG " + pollIndex + " " + addIndex + " / " + buffer.length);
            return result;
        }

        // Create new buffer
        try {
            // The array is an Object[] at runtime, so the unchecked cast holds only while it stays
            // inside this class.
            newBuffer = (T[]) new Object[newBufferSize];
        } catch (Exception e) {
            Log.e(name, "Create new buffer NG.");
            return result;
        }
        int newLength = newBuffer.length;
        for(index=0; index < newLength; index++) {
            newBuffer[index] = null;
        }

        // copy old buffer
        if(buffer != null) {
            // Contiguous case: the items sit in slots pollIndex to addIndex - 1.
            if (addIndex > pollIndex) {
                int offset = pollIndex;
                count = addIndex - pollIndex;
                for(index=0; index < count; index++) {
                    newBuffer[index] = buffer[offset+index];
                }
            } else if (addIndex < pollIndex) {
                // check first part
                int offset = pollIndex;
                // Wrapped case, e.g. length 4, pollIndex 2, addIndex 1 with items in slots 2, 3
                // and 0: slots 2 and 3 are copied, then slot 0, giving count 3.
                count = buffer.length - pollIndex;
                for(index=0; index < count; index++) {
                    newBuffer[index] = buffer[offset+index];
                }

                // check second part
                offset = count;
                count += addIndex;
                for(index=0; index < addIndex; index++) {
                    newBuffer[offset+index] = buffer[index];
                }
            } else if (buffer[pollIndex] != null) {
                // copy buffer if there is something in buffer
                int offset = pollIndex;
                // Equal indexes with an occupied slot mean a full array; with 16 slots and both
                // indexes at 5, slots 5 to 15 then 0 to 4 give count 16.
                count = buffer.length - pollIndex;
                for(index=0; index < count; index++) {
                    newBuffer[index] = buffer[offset+index];
                }

                offset = count;
                count += addIndex;
                for(index=0; index < addIndex; index++) {
                    newBuffer[offset+index] = buffer[index];
                }
            }
        }

        // release old buffer
        if(buffer != null) {
            int oldLength = buffer.length;
            for(index=0; index < oldLength; index++) {
                buffer[index] = null;
            }
        }

        // Extend OK
        buffer = newBuffer;
        // The items now start at slot 0, so addIndex is the item count, e.g. 16 items in 32 slots
        // give addIndex 16.
        pollIndex = 0;
        addIndex = count;
        result = true;

        return result;
    }

    public boolean add(T item) {
        boolean result = false;

        if(item == null) {
            Log.e(name, "add() NG - null item");
            return result;
        }

        if(buffer == null) {
            // create buffer
            if(!extendBuffer(bufferIncrementSize)) {
                Log.e(name, "add() NG - create buffer");
                return result;
            }
        } else if(buffer[addIndex] != null) {
            // extend buffer
            if(!extendBuffer(buffer.length + bufferIncrementSize)) {
                Log.e(name, "add() NG - extend buffer");
                return result;
            }
        }

        // When addIndex wraps onto pollIndex the array is full, and the next add() grows it.
        buffer[addIndex] = item;
        addIndex ++;
        if(addIndex >= buffer.length) {
            addIndex = 0;
        }
        result = true;

        return result;
    }

    public T poll() {
        T item = null;

        if(buffer == null) {
            return item;
        }

        item = buffer[pollIndex];
        if(item == null) {
            if(pollIndex != addIndex) {
                Log.e(name, "poll() NG - index error " + pollIndex + " " + addIndex);
            }
            return null;
        }
        buffer[pollIndex] = null;

        pollIndex ++;
        if(pollIndex >= buffer.length) {
            pollIndex = 0;
        }

        return item;
    }

    public T peek() {
        T item = null;

        if(buffer == null) {
            return item;
        }

        item = buffer[pollIndex];
        return item;
    }

    public interface ItemComparator<T> {
        boolean compare(T obj);
    }

    /**
     * Returns the first item the comparator accepts, or null. The stop test runs after each step,
     * so a full queue, where addIndex equals pollIndex, still checks every slot once.
     */
    public T find(ItemComparator<T> comparator) {
        T item = null;

        if(comparator == null || buffer == null || buffer[pollIndex] == null) {
            return item;
        }

        int index = pollIndex;
        while(true) {
            if(comparator.compare(buffer[index])) {
                item = buffer[index];
                break;
            }

            index++;
            if(index >= buffer.length) {
                index = 0;
            }

            if(index == addIndex) {
                break;
            }
        }

        return item;
    }

    /**
     * Removes the first entry identical (==) to item and shifts the later items one slot toward
     * the head; returns false when none matches.
     */
    public boolean remove(T item) {
        boolean result = false;

        if(item == null || buffer == null || buffer[pollIndex] == null) {
            return result;
        }

        int index1 = pollIndex;
        int index2 = 0;
        while(true) {
            if(!result) {
                if(buffer[index1] == item) {
                    // start shifting the following items down over this slot
                    result = true;
                    // continue skips the index step, so the next pass copies the successor into
                    // the matched slot.
                    continue;
                }
            } else {
                index2 = index1 + 1;
                if(index2 >= buffer.length) {
                    index2 = 0;
                }
                // Reaching addIndex means the last item has moved down; its old slot is cleared
                // and becomes addIndex. E.g. A, B, C in slots 0 to 2 with addIndex 3: removing B
                // leaves A, C and addIndex 2.
                if(index2 == addIndex) {
                    buffer[index1] = null;
                    addIndex = index1;
                    break;
                }
                buffer[index1] = buffer[index2];
            }
            index1++;
            if(index1 >= buffer.length) {
                index1 = 0;
            }
            if(index1 == addIndex) {
                break;
            }
        }

        return result;
    }
}
