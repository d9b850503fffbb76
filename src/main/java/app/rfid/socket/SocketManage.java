/*
 * Connects to a UHF reader over TCP through SocketTcpIp and offers two modes. When idle, send and
 * sendAndReceive exchange single commands and replies. In inventory mode, two tasks share the
 * volatile running flag: InventoryRunnable moves raw socket bytes into byteQueue, and
 * ParseTagRunnable cuts them into CR LF terminated records, parses each with UhfTagParser and
 * queues the tags for pollTag. connect must succeed before startInventory, because connect creates
 * the executor the tasks run on. stop clears running, shuts the executor down and closes the
 * socket.
 */
package app.rfid.socket;

import android.util.Log;

import app.util.log.StringHelper;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.UhfTagParser;
import com.rscja.deviceapi.interfaces.ConnectionStatus;

import core.util.common.ByteFormat;
import core.util.common.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Registered as an observer of the socket through addObserver, so it receives every
 * ConnectionStatus the socket reports.
 */
public class SocketManage implements Observer {
    SocketTcpIp socket;
    ExecutorService executor;
    /**
     * Bounded to 20480 bytes. The add call on the inventory thread throws IllegalStateException
     * once the queue is full.
     */
    LinkedBlockingQueue<Byte>         byteQueue;
    /**
     * Bounded to 10240 tags. The offer call drops a parsed tag when the queue is full.
     */
    LinkedBlockingQueue<UHFTAGInfo>    tagQueue;
    UhfTagParser tagParser;
    /**
     * Volatile, so both worker loops see a change made by stop or resetConnection on another
     * thread.
     */
    volatile boolean running;
    public boolean debugEnabled= DebugLog.isDebug();
    String tag= StringHelper.appendBoth(new StringBuilder(), ByteFormat.tagPrefix, "SocketManage");
    /**
     * Workers are stopped before the socket is closed, so the inventory loop is not left reading a
     * socket that is going away.
     */
    public boolean stop(){
        resetConnection();
        stopInventoryThread();
        return socket.close();
    }
    public boolean connect(String host,int port){
        boolean connected = socket.connect(host,port);
        if(connected){
            if(executor ==null){
                // Created once and reused across reconnects until stopInventoryThread sets it back
                // to null.
                executor = Executors.newFixedThreadPool(20);
            }

        }
        return connected;
    }
    /**
     * Written only by the parse task. It holds the bytes of the record that has not yet been
     * terminated.
     */
    ArrayList<Byte> pendingBytes = new ArrayList<Byte>();
    /**
     * Refused while inventory runs, because the inventory thread is reading all socket input and
     * would take the reply into byteQueue.
     */
    public boolean send(byte[] data){
        if(running){
            if(debugEnabled) {
                Log.d(tag, "盘点中,发送数据失败!");
            }
            return false;
        }
        return socket.sendOnThread(data);
    }

    /**
     * Returns null when the list is null or holds fewer than len bytes. Otherwise it unboxes the
     * first len bytes.
     */
    private byte[] toByteArray(ArrayList<Byte> list,int len){
        if(list==null || list.size()<len)return null;
        byte[] b = new byte[len];
        for(int i=0;i<len;i++){
            b[i]=list.get(i);
        }
        return b;
    }

    public byte[] sendAndReceive(byte[] data){
        if(running){
            if(debugEnabled) {
                Log.d(tag, "盘点中,收发数据失败!");
            }
            return null;
        }else{
            if(debugEnabled) {
                Log.d(tag, "sendAndreceive()");
            }
        }
        // Drains leftover input first, so stale bytes are not taken as this command's reply.
        socket.receiveAll();
        if(send(data)){
            Arrays.fill(buffer, (byte) 0);
            // Waits up to 3500 ms for a reply that ReceiveBuffer accepts as a whole frame. It
            // returns null on timeout.
            return socket.receiveOnThread( 3500);
        }
        return  null;
    }

    /**
     * Does not block and returns null when no tag is queued.
     */
    public UHFTAGInfo pollTag(){
        try{
            return tagQueue.poll( 0, TimeUnit.MILLISECONDS);
        }catch (InterruptedException e){
            return null;
        }
    }
    /**
     * Poll wait of the parse loop in milliseconds, so the loop checks running at least about every
     * 10 ms.
     */
    private int timeout=10;
    /**
     * Unlike send, this skips the running check and can write while inventory is in progress.
     */
    public boolean sendRaw(byte[] data){
        return  socket.sendOnThread(data);
    }
    public void addObserver(Observer o){
        socket.addObserver(this);
        socket.addObserver(o);
    }
    @Override
    public void update(Observable observable, Object status) {
        System.out.println("SocketManage update status="+status.toString());
        boolean connected = status == ConnectionStatus.CONNECTED;
        if(!connected){
            status=ConnectionStatus.DISCONNECTED;
        }
    }
    /**
     * Queues are cleared before running is set, so bytes or tags left from an earlier run are not
     * mixed in. A call made while already running is ignored.
     */
    public void startInventory(){
        if(!running){
            byteQueue.clear();
            tagQueue.clear();
            running = true;
            executor.execute(new InventoryRunnable());
            executor.execute(new ParseTagRunnable());
        }
    }
    /**
     * Takes about 150 ms in total. The pause after clearing running gives the worker loops time to
     * notice the flag. The socket stays open.
     */
    public void resetConnection(){
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {

        }
        running = false;
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {

        }
    }
    private byte[] buffer=new byte[1024];
    private class InventoryRunnable implements Runnable{

        @Override
        public void run() {
            while(running){
                // Returns null when nothing is available or the socket is gone, which leads to the
                // idle sleep below.
                byte[] data = socket.receive();
                if(data!=null && data.length>0){
                    for(int i=0;i<data.length;i++){
                        byteQueue.add(data[i]);
                    }
                }else{
                    try {
                        if (debugEnabled) {
                            // Longer idle pause in debug mode limits the "receive() len=0" log
                            // line that receive writes on every empty poll.
                            Thread.sleep(100);
                        } else {
                            Thread.sleep(1);
                        }
                    }catch (InterruptedException e){

                    }
                }
            }
            if(debugEnabled) {
                Log.d(tag, "-----------------InventoryRunnable  return------------------");
            }
        }
    }
    /**
     * For example, with the bytes 'A','B',0x0D,0x0A the record of all four bytes, CR LF included,
     * is parsed, and then the list is emptied for the next record.
     */
    private class ParseTagRunnable implements Runnable{
        @Override
        public void run() {
            pendingBytes.clear();
            while(running){
                try{
                    Byte c= byteQueue.poll(timeout, TimeUnit.MILLISECONDS);
                    if(c!=null) {
                        pendingBytes.add(c);
                    }

                    // The tail is checked even when the poll timed out, which is harmless because
                    // the list has not changed.
                    if(pendingBytes.size()>1) {
                        byte b0 = pendingBytes.get(pendingBytes.size() - 2);
                        byte b1 = pendingBytes.get(pendingBytes.size() - 1);
                        // a record ends with CR LF
                        if (b0 == 13 && b1==10) {
                            byte[] rec = toByteArray(pendingBytes,pendingBytes.size());
                            UHFTAGInfo info = tagParser.parseContinuousInventoryTagData(rec);
                            if (info != null) {
                                tagQueue.offer(info);
                            }
                            pendingBytes.clear();
                        }else{
                            // Discards more than 1024 bytes that never reached CR LF, so a lost
                            // terminator cannot grow the list without limit.
                            if(pendingBytes.size()>1024) {
                                if(debugEnabled)Log.d(tag, "ParseTagRunnable  list.size()>1024  clear()");
                                pendingBytes.clear();
                            }
                        }
                    }
                }
                catch (InterruptedException e){
                    if(debugEnabled)Log.d(tag, "ParseTagRunnable  InterruptedException ="+e.toString());
                }
            }
        }
    }

    private void stopInventoryThread () {
        running = false ;
        if (executor != null ) {
            // shutdownNow interrupts the workers. Setting the executor to null afterwards makes
            // the next successful connect build a fresh pool.
            executor.shutdownNow();
            try {
                executor.awaitTermination(5,TimeUnit.SECONDS );
            } catch (InterruptedException e) {
                if(debugEnabled) {
                    Log.d(tag, "stopInventoryThread e= " + e.toString());
                }
            }
            if(debugEnabled) {
                Log.d(tag, "executorService.isTerminated() = " + executor.isTerminated());
            }
            executor = null ;
        }
    }

    public SocketManage(){
        socket= new SocketTcpIp();
        executor=null;
        // Fixed capacities: 20480 raw bytes and 10240 parsed tags.
        byteQueue =new LinkedBlockingQueue<Byte>(20480);
        tagQueue =new LinkedBlockingQueue<UHFTAGInfo>(10240);
        tagParser =UhfTagParser.getInstance();
    }
}
