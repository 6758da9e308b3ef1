package app.io;

import java.io.IOException;

/**
 * A target that takes text piece by piece. write(s, off, end) takes an exclusive end index.
 */
public interface CharSink {

    void write(String s) throws IOException;

    void write(String s, int off, int end) throws IOException;

    void append(char ch) throws IOException;

    void flush() throws IOException;
}
