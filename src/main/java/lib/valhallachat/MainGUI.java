package lib.valhallachat;

import javax.bluetooth.LocalDevice;

/**
 * The display that the {@link RoomFinder} class will access
 */
public interface MainGUI {
    /**
     * RoomFinder uses this to report that no devices or no rooms were found.
     */
    public void displayAlert(String msg);

    public void displayInfo(String info);
        
    public LocalDevice getLocalDevice();

}
