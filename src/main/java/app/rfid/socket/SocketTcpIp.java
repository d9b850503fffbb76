/*
 * Carries a reader's TCP traffic. Observers are told DISCONNECTED when connect starts or close
 * runs, and CONNECTED when connect succeeds. Writes go to a pool whose callers wait on a per-call
 * flag. receiveOnThread and receiveAll share one single-thread executor, so their reads never
 * overlap and run in submission order. receive instead reads directly on the calling thread. All
 * three read into the shared receiveBuffer. Any IOException calls close, which sets the socket to
 * null, so later calls take their disconnected branch until connect runs again.
 */
package app.rfid.socket;

import android.os.SystemClock;
import android.util.Log;

import app.util.log.StringHelper;

import com.rscja.deviceapi.ReceiveBuffer;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

import core.util.common.ByteFormat;
import core.util.common.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * TCP transport whose observers receive ConnectionStatus values. Sends run on a 20-thread pool and
 * receives one at a time on their own thread, while the caller polls its own done flag, so each
 * call returns after a bounded wait even if the stream stalls.
 */
class SocketTcpIp extends Observable {
    private ExecutorService executor = Executors.newFixedThreadPool(20);
    /**
     * One thread, so a drain by receiveAll submitted before receiveOnThread finishes before that
     * receive starts reading.
     */
    private ExecutorService receiveExecutor = Executors.newSingleThreadExecutor();
    private Socket socket = null;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Read chunk size. It is zeroed before each read, and results are copied out of it before they
     * are returned.
     */
    private byte[] receiveBuffer = new byte[4096];
    private boolean debugEnabled = DebugLog.isDebug();

    /**
     * setChanged is needed because Observable.notifyObservers does nothing unless the changed flag
     * is set.
     */
    private void notifyStatus(ConnectionStatus status) {
        setChanged();
        notifyObservers(status);
    }

    /**
     * Socket.isConnected stays true after a socket is closed once it has been connected. The null
     * check, which close makes true, is what turns this false afterwards.
     */
    private boolean isSocketConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Input and output are shut in separate try blocks so a failure in one still reaches close.
     * Always reports DISCONNECTED and returns true, even with no socket. One close runs at a time,
     * so a send that fails on the closing socket cannot null it under the caller.
     */
    public synchronized boolean close() {
        if (socket != null) {
            if (socket.isConnected()) {
                if (debugEnabled) Log.d(tag, "close() already connected");
            }
            try {
                if (this.socket.isConnected()) {
                    if (debugEnabled) {
                        Log.d(tag, "close()  socket.shutdownInput()");
                    }
                    this.socket.shutdownInput();
                }
            } catch (IOException e) {
                Log.e(tag, StringHelper.newBuilder("close()  socket.shutdownInput() ex=").append(e.toString()).toString());
            }
            try {
                if (this.socket.isConnected()) {
                    if (debugEnabled) {
                        Log.d(tag, "close()  socket.shutdownOutput()");
                    }
                    this.socket.shutdownOutput();
                }
            } catch (IOException e) {
                Log.e(tag, StringHelper.newBuilder("close()  socket.shutdownOutput() ex=").append(e.toString()).toString());
            }
            try {
                if (debugEnabled) {
                    Log.d(tag, "close()");
                }
                this.socket.close();
            } catch (IOException e) {
                Log.e(tag, StringHelper.newBuilder("close() IOException ex=").append(e.toString()).toString());
            }
        }
        notifyStatus(ConnectionStatus.DISCONNECTED);
        // Nulled so the next connect creates a new Socket; a closed Socket cannot connect again.
        socket = null;
        return true;
    }

    public boolean connect(String ip, int port) {
        if (debugEnabled) Log.d(tag, "connect( " + ip + "," + port + ")");
        // Observers always see DISCONNECTED first. On failure, no CONNECTED follows.
        notifyStatus(ConnectionStatus.DISCONNECTED);
        if (socket == null) {
            try {
                socket = new Socket();
                InetSocketAddress endpoint = new InetSocketAddress(ip, port);
                // Connect timeout of 2000 ms. A refused or unreachable host ends in the
                // IOException branch.
                socket.connect(endpoint, 2000);
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                // A read that blocks longer than 500 ms throws SocketTimeoutException, an
                // IOException, which the receive paths handle by calling close.
                socket.setSoTimeout(500);
            } catch (UnknownHostException ex) {
                Log.e(tag, "connect() ex: UnknownHostException");
                // Set back to null so the next connect builds a new Socket instead of reusing a
                // failed one.
                socket = null;
                return false;
            } catch (IOException ex) {
                Log.e(tag, "connect() ex: IOException");
                socket = null;
                return false;
            }
        } else {
            InetSocketAddress.createUnresolved(ip, port);
            try {
                // An existing unconnected Socket is connected in place. If it is already
                // connected, the call only logs and still reports CONNECTED and returns true.
                if (!socket.isConnected()) {
                    if (debugEnabled) Log.d(tag, "connect() .....");
                    socket.connect(new InetSocketAddress(ip, port), 2000);
                    outputStream = socket.getOutputStream();
                    inputStream = socket.getInputStream();
                } else {
                    Log.e(tag, "connect() already connected");
                }
            } catch (IOException e) {
                Log.e(tag, "connect()2 ex: IOException");
                return false;
            }
        }
        notifyStatus(ConnectionStatus.CONNECTED);
        Log.e(tag, "connect() true");
        return true;
    }
    String tag = StringHelper.appendBoth(new StringBuilder(), ByteFormat.tagPrefix, "SocketTcpIp");

    /**
     * Returns true only if the write finishes within about 100 polls of 1 ms. A slower write still
     * goes through, but the caller gets false. Null or empty data writes nothing, so the result is
     * false after the full wait.
     */
    public boolean sendOnThread(byte[] data) {
        if (isSocketConnected() && inputStream != null) {
            // A flag of this call's own, so a write left from an earlier send is not read as this
            // one's result.
            final AtomicBoolean sendDone = new AtomicBoolean(false);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (isSocketConnected() && outputStream != null) {
                        try {
                            if (debugEnabled) Log.d(tag, "send() data=" + ByteFormat.bytesToHexString(data, data.length));
                            if (data != null && data.length > 0) {
                                outputStream.write(data);
                                sendDone.set(true);
                            }
                        } catch (IOException e1) {
                            Log.e(tag, StringHelper.newBuilder("sendOnThread() IOException = ").append(e1.getMessage()).append(",  ").append(e1.toString()).toString());
                            // Closing sets the socket to null, so later sends and receives fail at
                            // once instead of writing to a broken stream.
                            close();
                        }
                    }
                }
            });
            for (int i = 0; i < 100; i++) {
                if (sendDone.get())
                    return true;
                SystemClock.sleep(1);

            }
            return false;
        } else {
            Log.e(tag, "receiveOnThread disConnect");
        }
        return false;
    }

    /**
     * Collects chunks into a 4096-byte array until ReceiveBuffer.isWholeFrame accepts the bytes
     * collected so far, or until threadTimeout ms pass. Bytes beyond 4096 are dropped. The caller
     * gets a trimmed copy of the frame, or null. For example, a threadTimeout of 3500 lets the
     * worker read for 3500 ms while the caller polls up to 3600 times.
     */
    public byte[] receiveOnThread(final int threadTimeout) {
        if (isSocketConnected() && inputStream != null) {
            final AtomicBoolean receiveDone = new AtomicBoolean(false);
            final AtomicReference<byte[]> lastReceived = new AtomicReference<>();

            receiveExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] rec = new byte[1024 * 4];
                        int dataLen = 0;
                        long stv = SystemClock.uptimeMillis();
                        // uptimeMillis is monotonic, so changes to the wall clock do not stretch
                        // or cut the wait.
                        while (SystemClock.uptimeMillis() - stv < threadTimeout) {
                            int available = inputStream.available();
                            if (available > 0) {
                                Arrays.fill(receiveBuffer, (byte) 0);
                                int len = inputStream.read(receiveBuffer);
                                if (debugEnabled) Log.d(tag, "receive() len=" + len);
                                if (len > 0) {
                                    for (int i = 0; i < len; i++) {
                                        if (dataLen < rec.length) {
                                            rec[dataLen] = receiveBuffer[i];
                                            dataLen++;
                                        }
                                    }
                                    if (debugEnabled)
                                        Log.d(tag, "receive() data=" + ByteFormat.bytesToHexString(rec, dataLen));
                                    // The whole accumulated array is tested after each chunk. A
                                    // failed test keeps reading, and later chunks are appended
                                    // after the earlier ones.
                                    if (ReceiveBuffer.isWholeFrame(rec, dataLen)) {
                                        lastReceived.set(Arrays.copyOfRange(rec, 0, dataLen));
                                        if (debugEnabled) Log.d(tag, "receive() data ok!");
                                        break;
                                    } else {
                                        if (debugEnabled) Log.d(tag, "receiveOnThread 数据校验失败!");
                                    }
                                } else {
                                    SystemClock.sleep(1);
                                }
                            } else {
                                SystemClock.sleep(1);
                                if (debugEnabled) Log.d(tag, "inputStream.available()=" + available);
                            }
                        }
                    } catch (IOException ex) {
                        Log.e(tag, StringHelper.newBuilder("receiveOnThread() IOException= ").append(ex.getMessage()).append(",  ").append(ex.toString()).toString());
                        close();
                    }
                    // Set after a timeout or an IOException as well, so the caller stops waiting.
                    // lastReceived then stays null.
                    receiveDone.set(true);
                }
            });

            // The caller's wait is bounded by threadTimeout plus 100 polls, so it ends even if the
            // worker never finishes.
            for (int i = 0; i < threadTimeout + 100; i++) {
                if (receiveDone.get()) {
                    break;
                }
                SystemClock.sleep(1);
            }
            return lastReceived.get();
        } else {
            Log.e(tag, "receiveOnThread disConnect");
        }
        return null;
    }

    /**
     * Polls once without waiting for data. It returns a copy of a single read, or null when
     * nothing is available, when the read returns no bytes, when the socket is gone, or after an
     * IOException that closes the socket.
     */
    public byte[] receive() {
        if (isSocketConnected() && inputStream != null) {
            try {
                int available = inputStream.available();
                if (available > 0) {
                    //clear receiveBuffer
                    for (int i = 0; i < receiveBuffer.length; i++) {
                        receiveBuffer[i] = 0;
                    }
                    int len = inputStream.read(receiveBuffer);
                    if (debugEnabled) Log.d(tag, "receive() len=" + len);
                    if (len > 0) {
                        // Copied so the next read into the shared buffer cannot overwrite the
                        // returned bytes.
                        byte[] recData = Arrays.copyOf(receiveBuffer, len);
                        if (debugEnabled)
                            Log.d(tag, "receive() data=" + ByteFormat.bytesToHexString(recData, recData.length));
                        return recData;
                    }
                } else {
                    if (debugEnabled) Log.d(tag, "receive() len=0");
                    return null;
                }
            } catch (IOException e) {
                Log.e(tag, StringHelper.newBuilder("receive() IOException =").append(e.toString()).toString());
                close();
            }
        } else {
            if (debugEnabled)
                Log.d(tag, StringHelper.newBuilder("receive()  isConnected()=").append(isSocketConnected()).toString());
        }
        return null;
    }

    /**
     * Reads until available() reports zero, so everything already buffered by the stream is
     * discarded from the input.
     */
    public byte[] receiveAll() {

        if (isSocketConnected() && inputStream != null) {
            final AtomicBoolean receiveDone = new AtomicBoolean(false);
            final AtomicReference<byte[]> lastReceived = new AtomicReference<>();
            receiveExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int available = inputStream.available();
                        while (available > 0) {
                            //clear receiveBuffer
                            for (int i = 0; i < receiveBuffer.length; i++) {
                                receiveBuffer[i] = 0;
                            }
                            int len = inputStream.read(receiveBuffer);
                            if (debugEnabled) Log.d(tag, "receive() len=" + len);
                            if (len > 0) {
                                byte[] recData = Arrays.copyOf(receiveBuffer, len);
                                if (debugEnabled)
                                    Log.d(tag, "receive() data=" + ByteFormat.bytesToHexString(recData, recData.length));
                                // Each chunk replaces the previous one, so only the last chunk
                                // read is returned and earlier chunks are lost.
                                lastReceived.set(recData);
                            }
                            available = inputStream.available();
                        }
                        if (debugEnabled) Log.d(tag, "inputStream.available()=" + available);

                    } catch (IOException e) {
                        Log.e(tag, StringHelper.newBuilder("receiveOnThread() IOException =").append(e.getMessage()).append(",  ").append(e.toString()).toString());
                        close();
                    }
                    receiveDone.set(true);
                }
            });

            // Waits about 100 ms for the drain; a longer drain keeps running after this returns, and
            // a later receive starts once it ends.
            for (int i = 0; i < 100; i++) {
                if (receiveDone.get()) {
                    break;
                }
                SystemClock.sleep(1);
            }
            return lastReceived.get();
        } else {
            Log.e(tag, "receiveOnThread disConnect");
        }
        return null;
    }
}
