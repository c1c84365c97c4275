/*
 * Writes packets taken from its Client's cyclic buffer to the connection's output stream, on a
 * thread started in the constructor. Client.sendPacket sets pending and calls notify while holding
 * this Sender's monitor. When the buffer is empty, the run loop waits on that monitor unless
 * pending or done is already set, so a packet stored between the empty poll and the wait is not
 * missed. The loop ends after it writes an exit or exit-ack packet, after stop(), or on an
 * IOException.
 */
package lib.valhallachat;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Sends packets to other bluetooth device
 */

public class Sender implements Runnable {
    private Client client;
    
    private DataOutputStream outputPacket;
    private ChatPacket packet;
    private boolean done = false;
    boolean pending = false; //set by the client when it stores a packet to send

    public Sender(Client client, StreamConnection conn) throws IOException{
        this.client=client;
        outputPacket = conn.openDataOutputStream();
        //TODO sending first signal and receiving the ack should be
        //done here
        Thread t = new Thread(this);
        t.start();
    }
    
    public synchronized void stop(){
        if(done)
            log("Sender was inactive ");
        done=true;
        notify();
    }

    public void run(){
        while(!done){
            try {
                ChatPacket packet = client.getPacketToSend();
                
                if(packet != null){
                    log("sender sending msg");
                    // The field order must match Reader.run: int signal, then message, then
                    // sender.
                    outputPacket.writeInt(packet.getSignal());
                    outputPacket.writeUTF(packet.getMsg());
                    outputPacket.writeUTF(packet.getSender());
                    outputPacket.flush();
                    if (packet.getSignal() == ChatPacket.SIG_EXIT ||
                            packet.getSignal() == ChatPacket.SIG_EXIT_ACK) {
                      done = true;
                    }
                }
                else{
                    synchronized(this){
                        if(!pending && !done){
                            log("sender waiting");
                            this.wait();
                        }
                        // Cleared after the wait, or after skipping it, so the next empty poll
                        // waits again. A notify from stop() also wakes the thread here, and the
                        // loop condition then sees done.
                        pending = false;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                done = true; //broken stream, the Reader reports the lost connection
            } catch (InterruptedException iex) {
                iex.printStackTrace();
            }
        }
        log("Sender has finished operation");
    }
    private void log(String msg){
        System.out.println(msg);
    }
}
