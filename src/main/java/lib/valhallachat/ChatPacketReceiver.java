package lib.valhallachat;

/**
 * A receiver of the {@link ChatPacket}s delivered by a {@link Client} or a {@link ChatRoom}.
 */

public interface ChatPacketReceiver {
    /**
     * Gets invoked by a client, whenever it receives a {@link ChatPacket} from other client(s)
     *
     * @param packet
     */
    public void receivePacket(ChatPacket packet);

    /**
     * Called when a client's connection ends, so the receiver can drop that client; a plain Client
     * ignores it.
     */
    public void disconnectClient(Client client);

}
