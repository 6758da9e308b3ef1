/*
 * Gathers characters in a 1000-char array and hands them to the wrapped Writer in blocks; flush
 * sends whatever is held, then flushes the Writer.
 */
package app.io;

import java.io.IOException;
import java.io.Writer;

public class BufferedCharWriter implements CharSink {
    private final char[] buffer = new char[1000];
    private final Writer out;
    private int count = 0;

    public BufferedCharWriter(Writer out) {
        this.out = out;
    }

    @Override
    public void write(String s) throws IOException {
        write(s, 0, s.length());
    }

    @Override
    public void write(String s, int off, int end) throws IOException {
        // end is exclusive; e.g. count 990 with len 20 gives 1010, not below 1000, so the 990 held
        // chars are written and the 20 start a fresh buffer.
        int len = end - off;
        if (count + len < buffer.length) {
            s.getChars(off, end, buffer, count);
            count += len;
        } else {
            out.write(buffer, 0, count);
            if (len < buffer.length) {
                s.getChars(off, end, buffer, 0);
                count = len;
            } else {
                // Text of 1000 or more chars skips the buffer and goes straight out.
                out.write(s, off, len);
                count = 0;
            }
        }
    }

    @Override
    public void append(char ch) throws IOException {
        // The buffer never holds more than 999 chars: at 999 it is emptied before this char is
        // added.
        if (count + 1 >= buffer.length) {
            out.write(buffer, 0, count);
            count = 0;
        }
        buffer[count++] = ch;
    }

    @Override
    public void flush() throws IOException {
        if (count > 0) out.write(buffer, 0, count);
        count = 0;
        out.flush();
    }

}
