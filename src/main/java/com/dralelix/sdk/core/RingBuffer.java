/*
 * A growable circular byte queue. Writes append at writePos and reads consume from readPos, with
 * one slot always left empty so that a full buffer differs from an empty one. Writes grow the
 * array to a power of two, up to 128 kB. After a long run of reads with little content, the data
 * is compacted into a smaller array. Reads and writes are synchronized on the instance.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.SdkLog;

public class RingBuffer {

    private int underuseCount = 0;
    private byte[] buffer = new byte[1024];
    private int readPos = 0, writePos = 0;

    private int shrinkThreshold = 1024 * 4;

    public int size() {
        // Adding the length before the modulo keeps the result non-negative when the content
        // wraps. For example, with length 1024, readPos 1000 and writePos 30, the size is 54.
        return (writePos - readPos + buffer.length) % buffer.length;
    }

    private int freeSpace() {
        // Free slots exclude the one reserved slot. With length 1024 and size 54, this gives 969.
        return (buffer.length - (writePos - readPos) - 1) % buffer.length;
    }

    public byte peek() throws IndexOutOfBoundsException {
        return peekAt(0);
    }

    public boolean isEmpty() {
        return readPos == writePos;
    }

    public synchronized byte read() throws IndexOutOfBoundsException {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException();
        }

        byte result = buffer[readPos];

        // Advancing readPos consumes the byte. The shrink check then runs after the read.
        readPos = (readPos + 1) % buffer.length;

        if (shouldShrink()) {
            ensureCapacity(nextPowerOfTwo(size()) << 1);
        }

        return result;

    }

    private void resize(int newSize) {

        // readPos keeps its index. When the content wraps, the part at the front of the old array
        // is copied to just after the old end, so the content becomes one run.
        byte[] newBuffer = new byte[newSize];

        if (readPos < writePos) {
            System.arraycopy(buffer, readPos, newBuffer, readPos, writePos - readPos);
        } else if (writePos < readPos) {
            try {
                System.arraycopy(buffer, readPos, newBuffer, readPos, buffer.length - readPos);

                System.arraycopy(buffer, 0, newBuffer, buffer.length, writePos);

                writePos = (writePos + buffer.length) % newBuffer.length;
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }


        buffer = newBuffer;
        // After a resize, shrinking waits until the content falls below a quarter of the new
        // length.
        shrinkThreshold = (newBuffer.length >> 2);
    }

    public synchronized void write(byte[] data) throws IllegalArgumentException {

        // Anything of 128 kB or more is rejected before any state changes.
        if (data.length >= 128 * 1024) //No more than 128kB!
            throw new IllegalArgumentException("Data too large");

        if (freeSpace() >= data.length) {
            copyIn(data);
        } else {
            if (buffer.length == 128 * 1024) {
                // Buffer is at its maximum size: overwrite the oldest data
                SdkLog.severe("GNOCCA", "Warning!!! GNOCCA (oh yeah) can't take anymore!");
                copyIn(data);
                readPos = (writePos + 1) % buffer.length;

            } else { // Buff not full, we can resize
                // The new length covers the used slots plus the new data. For example, length
                // 1024, size 1000 and 100 new bytes give 1024 - 23 + 100 = 1101, which becomes
                // 2048.
                resize(nextPowerOfTwo(buffer.length - freeSpace() + data.length));
                copyIn(data);
            }
        }

    }

    public synchronized byte peekAt(int position) throws IndexOutOfBoundsException{
        if (isEmpty()) {
            throw new IndexOutOfBoundsException();
        }

        if (position >= size())
            throw new IndexOutOfBoundsException();

        // The position is taken relative to readPos and wrapped by the array length.
        return buffer[(readPos + position) % buffer.length];

    }

    private void ensureCapacity(int newCapacity) {
        //Should only run when newCapacity is not smaller than current size
        if (size() > newCapacity)
            return;
        byte[] newBuffer = new byte[newCapacity];
        try {
            // size() is still computed from the old positions here. It must be read before readPos
            // is reset, because writePos takes the old count.
            System.arraycopy(peekBytes(size()), 0, newBuffer, 0, size());

            writePos = size();
            readPos = 0;

            buffer = newBuffer;

            // The threshold is capped at 1024 bytes, unlike resize, which uses a full quarter of
            // the length.
            shrinkThreshold = Math.min(newBuffer.length >> 2, 1024);
        } catch (IndexOutOfBoundsException e) {
            // Empty buffer: keep the current one
        }
    }

    private void copyIn(byte[] data) {
        // When the data does not fit before the end, it is split. For example, with length 1024,
        // writePos 1000 and 50 bytes, 24 bytes go at the end, 26 go at the front, and writePos
        // becomes 26.
        if (buffer.length - writePos < data.length) {
            System.arraycopy(data, 0, buffer, writePos, buffer.length - writePos);
            System.arraycopy(data, buffer.length - writePos, buffer, 0, data.length - (buffer.length - writePos));
            writePos = data.length - (buffer.length - writePos);
        } else {
            System.arraycopy(data, 0, buffer, writePos, data.length);

            writePos = (writePos + data.length) % buffer.length;
        }
    }

    private int nextPowerOfTwo(int size) {
        // Rounds the base-2 logarithm down and shifts 2 by it. For example, 1101 gives 2 << 10 =
        // 2048, and an exact power such as 1024 also gives 2048.
        return 2 << (int) (Math.log10(size) / Math.log10(2));
    }

    public synchronized byte[] readUpTo(int size) throws IndexOutOfBoundsException{
        byte[] result = null;

        // Both an empty buffer and a request for zero bytes throw rather than returning an empty
        // array.
        if (writePos == readPos || size == 0)
            throw new IndexOutOfBoundsException();

        if (readPos < writePos) {
            size = Math.min(writePos - readPos, size);

            result = new byte[size];
            System.arraycopy(buffer, readPos, result, 0, result.length);

            readPos += result.length;
        } else {
            if (buffer.length - readPos >= size) {
                result = new byte[size];

                System.arraycopy(buffer, readPos, result, 0, size);

                readPos = (readPos + size) % buffer.length;
            } else {
                // A wrapped read takes the whole tail plus as much of the front as is both
                // requested and written. For example, with length 1024, readPos 1000, writePos 30
                // and a request of 100, it returns 24 + min(76, 30) = 54 bytes, and readPos
                // becomes 30.
                size = Math.min(size - (buffer.length - readPos), writePos) + (buffer.length - readPos);

                result = new byte[size];

                System.arraycopy(buffer, readPos, result, 0, buffer.length - readPos);

                System.arraycopy(buffer, 0, result, buffer.length - readPos, result.length - (buffer.length - readPos));
                readPos = (readPos + result.length) % buffer.length;
            }
        }

        if (shouldShrink()) {
            ensureCapacity(nextPowerOfTwo(size()) << 1);
        }

        return result;
    }

    /**
     * Counts calls that find the content below shrinkThreshold while the array is larger than 1024
     * bytes. A call at or above the threshold resets the count, and shrinking starts once 100
     * calls have been counted.
     */
    private boolean shouldShrink() {
        if (buffer.length > 1024) {
            if (size() < shrinkThreshold) {
                underuseCount++;
                if (underuseCount >= 100)
                    return true;
            } else {
                underuseCount = 0;
            }
        }

        return false;
    }

    /**
     * Same selection as readUpTo, except that readPos is not moved, so the bytes stay queued.
     */
    public synchronized byte[] peekBytes(int size) throws IndexOutOfBoundsException {
        byte[] result = null;

        if (writePos == readPos || size == 0)
            throw new IndexOutOfBoundsException();

        if (readPos < writePos) {
            size = Math.min(writePos - readPos, size);

            result = new byte[size];
            System.arraycopy(buffer, readPos, result, 0, result.length);

        } else {
            if (buffer.length - readPos >= size) {
                result = new byte[size];

                System.arraycopy(buffer, readPos, result, 0, size);

            } else {
                size = Math.min(size - (buffer.length - readPos), writePos) + (buffer.length - readPos);

                result = new byte[size];

                System.arraycopy(buffer, readPos, result, 0, buffer.length - readPos);

                System.arraycopy(buffer, 0, result, buffer.length - readPos, result.length - (buffer.length - readPos));
            }
        }


        return result;
    }
}
