/*
 * Wraps a socket, a named path or a bare output stream as a channel that writes tagged strings,
 * with readString as the matching decoder. Write and flush operations record the first
 * IOException. Every later call then throws AlreadyReportedException wrapping it, so a broken
 * stream fails fast instead of being retried. writeString picks either a short 'S' form using
 * writeUTF or a long 'L' form holding an int byte length and raw UTF-8 bytes. A running size
 * tracks characters written and is reset to zero if it goes negative.
 */
package io.lornelix.server;

import io.lornelix.exception.AlreadyReportedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Flushable;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientChannel implements Closeable, Flushable {
    private static final Logger LOGGER = LogManager.getLogger(ClientChannel.class);
    private static final boolean DEBUG_INFO = false;
    private Socket socket;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    /**
     * Counts characters passed to writeString or writeUTF, not encoded bytes.
     */
    private AtomicLong size = new AtomicLong(0);
    private String path;
    private boolean closed;
    /**
     * The first write or flush failure stays set, so later output calls refuse to touch the
     * stream.
     */
    private IOException outputStreamException;
    private boolean inError = false;
    private Exception stackOnCreation;

    public ClientChannel(Socket socket, DataOutputStream outputStream) {
        this(socket, outputStream, null, null);
    }

    public ClientChannel(String path, DataOutputStream outputStream) {
        this(null, outputStream, null, path);
    }

    public ClientChannel(DataOutputStream outputStream) {
        this(null, outputStream, null, null);
    }

    private ClientChannel(Socket socket, DataOutputStream outputStream, DataInputStream inputStream, String path) {
        this.socket = socket;
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        this.path = path;
    }

    public boolean isInError() {
        return inError;
    }

    public void setInError(boolean inError) {
        this.inError = inError;
    }

    public DataOutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Double-checked lazy creation from the socket, so this works only for socket-backed channels;
     * the path and bare-stream constructors leave socket null.
     */
    public DataInputStream getInputStream() throws IOException {
        if (inputStream == null) {
            synchronized (this) {
                if (inputStream == null) {
                    inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                }
            }
        }
        return inputStream;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * If the socket is already closed, neither stream is closed here; closed is set in every case.
     */
    @Override
    public void close() throws IOException {
        closed = true;
        if (socket != null) {
            if (!socket.isClosed()) {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                socket.close();
            }
        } else {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Writes no 'S' or 'L' tag, so its output is not in the format readString expects.
     */
    @Deprecated
    public void writeUTF(String text) throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.writeUTF(text);
                incSize(text.length());
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    /**
     * Counts the bytes of Java's modified UTF-8: chars 1 to 0x7F take 1 byte, chars above 0x7FF
     * take 3, and the rest take 2, including char 0. For example "aé€" gives 1+2+3 = 6.
     */
    private int computeLength(String str) {
        int strlen = str.length();
        int utflen = 0;
        char c;

        /* use charAt instead of copying String to char array */
        for (int i = 0; i < strlen; i++) {
            c = str.charAt(i);
            if ((c >= 0x0001) && (c <= 0x007F)) {
                utflen++;
            } else if (c > 0x07FF) {
                utflen += 3;
            } else {
                utflen += 2;
            }
        }
        return utflen;
    }

    /**
     * Layout is a 2-byte char 'L', a 4-byte big-endian byte count, then the UTF-8 bytes.
     */
    private void writeBigString(String text) throws IOException {
        if (outputStreamException == null) {
            try {
                // write char 'L' (see readString)
                outputStream.writeChar('L');
                byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
                outputStream.writeInt(bytes.length);
                outputStream.write(bytes);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    private void writeSmallString(String text) throws IOException {
        if (outputStreamException == null) {
            try {
                // write char 'S' (see readString)
                outputStream.writeChar('S');
                outputStream.writeUTF(text);
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    public void writeString(String text) throws IOException {
        if (outputStreamException == null) {
            try {
                int sz = text.length();
                // writeUTF accepts at most 65535 encoded bytes, and a char encodes to at most 3
                // bytes. So 65535 or more chars always takes the long form.
                if (sz >= 65535) {
                    writeBigString(text);
                } else {
                    // Below 21845 chars the worst case is 21844*3 = 65532 bytes, which fits
                    // writeUTF. From 21845 to 65534 chars, for example 30000 chars of '€' giving
                    // 90000 bytes, may overflow, so the long form is used.
                    if (sz < 21845) {
                        // if lesser, it can't be more than 65535
                        writeSmallString(text);
                    } else {
                        // the encoded length may exceed the writeUTF limit
                        writeBigString(text);
                    }
                }

                // Adds the char count, so a single '€' adds 1 even though 3 bytes were written.
                incSize(text.length());
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    /**
     * Any tag other than 'L' is decoded with readUTF; a negative length is rejected before any
     * allocation.
     */
    public static String readString(DataInputStream input) throws IOException {
        char c = input.readChar();
        if (c == 'L') {
            int size = input.readInt();
            if (size < 0) {
                throw new IOException("Invalid string length: " + size);
            }
            return new String(readBytes(input, size), StandardCharsets.UTF_8);
        } else {
            return input.readUTF();
        }
    }

    /**
     * Reads in chunks of at most 8192 bytes, so memory grows only as data actually arrives. For
     * example, size 20000 reads 8192, 8192 and then 3616 bytes. readFully throws EOFException if
     * the stream ends early.
     */
    private static byte[] readBytes(DataInputStream input, int size) throws IOException {
        int chunk = Math.min(size, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
        byte[] buffer = new byte[chunk];
        int remaining = size;
        while (remaining > 0) {
            int n = Math.min(remaining, buffer.length);
            input.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    @Override
    public void flush() throws IOException {
        if (outputStreamException == null) {
            try {
                outputStream.flush();
            } catch (IOException e) {
                outputStreamException = e;
                throw e;
            }
        } else {
            throw new AlreadyReportedException(outputStreamException);
        }
    }

    public long getSize() {
        return size.get();
    }

    public void resetSize() {
        size.set(0);
    }

    /**
     * A negative value or a long overflow that drives the total below zero resets it to 0.
     */
    protected void incSize(long value) {
        long tmp = size.addAndGet(value);
        if (tmp < 0) {
            size.set(0);
        }
    }
}
