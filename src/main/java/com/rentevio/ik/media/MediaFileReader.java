/*
 * Streams a local file to a connection in chunks, each message tagged with a session id. open()
 * opens the file read-only and stamps the session with System.nanoTime(); sendChunk and seek act
 * only while the file is open and report their results as MsgMediaPlayer messages; close()
 * releases the file, so a later open() starts a new session. All four methods are synchronized on
 * the reader, so a seek cannot move the file pointer in the middle of a chunk read.
 */
package com.rentevio.ik.media;

import com.rentevio.ik.msg.MsgMediaPlayer;
import com.remote.core.Connection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaFileReader {

    public static enum SeekOrigin {

        // Summary:
        //     Specifies the beginning of a stream.
        SET,
        //
        // Summary:
        //     Specifies the current position within a stream.
        CURRENT,
        //
        // Summary:
        //     Specifies the end of a stream.
        END
    }

    /**
     * Remains 0 until open() succeeds.
     */
    private long session;
    private File source;
    private Connection connection;
    private RandomAccessFile file;
    private byte[] buffer;

    public MediaFileReader(Connection connection, File source) {
        this.connection = connection;
        this.source = source;
    }

    public long getSession() {
        return session;
    }

    /**
     * The buffer only grows and is reused across calls; with chunkSize 4096 and 1500 bytes left,
     * one message of length 1500 is sent and the next call reaches end of file.
     */
    public synchronized void sendChunk(int chunkSize) {
        if (file != null) {
            if (buffer == null || buffer.length < chunkSize) {
                buffer = new byte[chunkSize];
            }
            try {
                MsgMediaPlayer msg = new MsgMediaPlayer();
                msg.action = 2;
                msg.session = session;
                final int c = file.read(buffer, 0, chunkSize);
                // At end of file, an action 2 message with length -1 is followed by an action 3
                // message; each later call sends both again, because the pointer stays at the end.
                if (c == -1) {
                    // 已读到文件末尾
                    msg.offset = 0;
                    msg.length = -1;
                    connection.sendMessage(null, msg);
                    // 再发送一个关闭消息
                    msg = new MsgMediaPlayer();
                    msg.action = 3;
                    msg.session = session;
                    connection.sendMessage(null, msg);
                } else {
                    msg.setBuffer(buffer, 0, c);
                    msg.offset = 0;
                    msg.length = c;
                    connection.sendMessage(null, msg);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Example: for a 1000-byte file, END with offset -100 moves to 900. A negative target makes
     * RandomAccessFile.seek throw IOException, which is only printed, and then no action 5 message
     * is sent.
     */
    public synchronized void seek(long offset, SeekOrigin origin) {
        if (file != null) {
            try {
                if (SeekOrigin.END == origin) {
                    file.seek(file.length() + offset);
                } else if (SeekOrigin.CURRENT == origin) {
                    file.seek(file.getFilePointer() + offset);
                } else {
                    file.seek(offset);
                }
                MsgMediaPlayer msg = new MsgMediaPlayer();
                msg.action = 5;
                // Reports the actual resulting position, so the peer learns where the next chunk
                // will start.
                msg.offset = file.getFilePointer();
                msg.session = session;
                connection.sendMessage(null, msg);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * If the file cannot be opened, file stays null and later calls do nothing; calling open()
     * while already open keeps the current session.
     */
    public synchronized void open() {
        if (file == null) {
            try {
                file = new RandomAccessFile(source, "r");
                session = System.nanoTime();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = null;
        }
    }
}
