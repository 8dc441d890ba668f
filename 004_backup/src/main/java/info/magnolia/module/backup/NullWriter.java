/*
 * A Writer that discards every character, with flush and close doing nothing, for use where
 * progress output is not wanted.
 */
package info.magnolia.module.backup;

import java.io.Writer;

/**
 * Progress output that goes nowhere.
 */
public class NullWriter extends Writer {

    @Override
    public void write(char[] cbuf, int off, int len) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
