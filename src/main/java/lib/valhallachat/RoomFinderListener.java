package lib.valhallachat;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

/**
 * Listener for the RoomFinder, implementators might want it to update their visual
 * Displays like buttons, text... Due to different devices developers might prefer
 * to use a listener instead of a {@link MainGUI}
 */
public interface RoomFinderListener {
    /**
     * Receives progress text, such as the message shown when a device search starts.
     */
    public void setStatusMsg(String msg);

    /**Tells the listener that a device has been found*/
    public void addDevice(RemoteDevice dev);

    /** Tells the listener that the discovery of devices around him is finished */
    public void deviceDiscoveryFinished(int nDevices);

    /**Tells the remote device currently being searched*/
   public void searchingDevice(RemoteDevice device);

    /**Tells the listener to clear the device list*/
    public void clearDevices();

    /**
     * services and devClasses are indexed by device and may hold nulls for devices without a room.
     * nServices counts the non-null services, not the array length.
     */
    public void displayRooms(ServiceRecord[] services, DeviceClass[] devClasses, int nServices);
}
