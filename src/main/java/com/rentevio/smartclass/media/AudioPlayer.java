/*
 * Routes fed audio buffers to the one player the constructor was given: an AAC decoder with its
 * codec name, or a PCM player whose codec is "pcm". start() starts that player and, when async, a
 * worker thread running run(). stopPlayback() interrupts and joins the worker, drops queued
 * buffers and stops the player. release() stops playback and then blocks any later start() call.
 * Buffers fed while not playing are dropped.
 */
package com.rentevio.smartclass.media;

import com.rentevio.media.AACPlayer;
import com.rentevio.media.PCMPlayer;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A stream's sound: AAC frames decoded by an {@link AACPlayer} or PCM played by a
 * {@link PCMPlayer}. Data is played only between start() and stopPlayback(); an async player
 * plays it on its own thread, so the caller never waits for the decoder or the audio track.
 */
public class AudioPlayer implements Runnable {
    private final AACPlayer aacPlayer;
    private final PCMPlayer pcmPlayer;
    private final String codec;
    private final boolean async;
    /**
     * Holds byte[] or short[] buffers between feed() and run(); it is unbounded, so offer() never
     * blocks.
     */
    private final LinkedBlockingQueue<Object> buffers = new LinkedBlockingQueue<>();
    private Thread thread;
    /**
     * Volatile because feed() and run() read these flags without taking the lock.
     */
    private volatile boolean playing;
    private volatile boolean released;

    public AudioPlayer(AACPlayer player, String codec, boolean async) {
        this.aacPlayer = player;
        this.pcmPlayer = null;
        this.codec = codec;
        this.async = async;
    }

    public AudioPlayer(PCMPlayer player, boolean async) {
        this.aacPlayer = null;
        this.pcmPlayer = player;
        this.codec = "pcm";
        this.async = async;
    }

    public String getCodec() {
        return codec;
    }

    public boolean isReleased() {
        return released;
    }

    public synchronized void start() {
        if (playing || released) {
            return;
        }
        playing = true;
        if (aacPlayer != null) {
            aacPlayer.play();
        } else {
            pcmPlayer.play();
        }
        if (async) {
            thread = new Thread(this, "AudioPlayer");
            thread.start();
        }
    }

    public synchronized void stopPlayback() {
        if (!playing) {
            return;
        }
        playing = false;
        // Only async mode has a thread. The interrupt wakes take() in run(), and join ensures no
        // buffer is played after the player is stopped below.
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        // Without this, leftover buffers would be played after the next start().
        buffers.clear();
        if (aacPlayer != null) {
            aacPlayer.stop();
        } else {
            pcmPlayer.stop();
        }
    }

    public synchronized void release() {
        stopPlayback();
        released = true;
    }

    public void setVolume(float volume) {
        if (aacPlayer != null) {
            aacPlayer.setVolume(volume);
        } else {
            pcmPlayer.setVolume(volume);
        }
    }

    public void feedBuffer(byte[] buffer) {
        feed(buffer);
    }

    public void feedBuffer(short[] buffer) {
        feed(buffer);
    }

    private void feed(Object buffer) {
        if (playing) {
            if (async) {
                buffers.offer(buffer);
            } else {
                play(buffer);
            }
        }
    }

    /**
     * A short[] reaches only a PCM player and is dropped when the player is AAC. A byte[] is
     * decoded as AAC when there is an AAC player, otherwise it is written whole as PCM.
     */
    private void play(Object buffer) {
        if (buffer instanceof short[]) {
            if (pcmPlayer != null) {
                pcmPlayer.write((short[]) buffer);
            }
        } else if (aacPlayer != null) {
            aacPlayer.decode((byte[]) buffer);
        } else {
            pcmPlayer.write((byte[]) buffer, 0, ((byte[]) buffer).length);
        }
    }

    @Override
    public void run() {
        try {
            while (playing) {
                play(buffers.take());
            }
        } catch (InterruptedException ignored) {
            // stopPlayback
        }
    }
}
