package lib.valhallachat;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Class used to manage the discovery of chat rooms.
 * <p>
 * The local device is set to GIAC mode and an inquiry is started, devices found are
 * reported through {@link DiscoveryListener#deviceDiscovered}
 * </p>
 * <p>
 * Each device found is then searched for a ValhallaChat service record. The rooms found,
 * together with the classes of the devices hosting them, are handed to the
 * {@link RoomFinderListener} so the user can join one of them.
 */
public class RoomFinder implements DiscoveryListener {
    
    /*Limit of devices to be displayed*/
    public final static int DEVICES_LIMIT = 30;

    private RoomFinderListener finderListener;
    private MainGUI mDisplay;

    private LocalDevice localDevice;
    private DiscoveryAgent agent;

    /**
     * This index is shared by devices, deviceClasses and services, and only getNextDevice advances
     * it. A service found is therefore stored under the device being searched.
     */
    private int currentDevice = -1; //index of the device currently being searched
    private int nDevices = 0; //Number of devices
    private int nServices = 0; //Number of found services
    private int searchTransId = 0; //id of the running service search, 0 when none

    //devices, deviceClasses and services share the same indexes
    private RemoteDevice[] devices = new RemoteDevice[DEVICES_LIMIT];
    private DeviceClass[] deviceClasses = new DeviceClass[DEVICES_LIMIT];
    /**
     * Created with nDevices entries when the inquiry completes; null until then and after
     * emptyArrays.
     */
    private ServiceRecord[] services;

    //Bluecove allows you to enable cached devices
    private boolean bluecove = false; //When false, just leave as original
    /**
     * In BlueCove mode the inquiry runs twice. The first pass (nLoops 0) only counts devices, and
     * the second stores them.
     */
    private int nLoops = 0; //Indicates number of loops in discoverDevices

    /**Creates a RoomFinder using a {@link MainGUI} to display alerts
     * @param display MainGUI instance. Used to access i.e. local device
     * @param finderListener Listener that gets the devices and rooms found
     */
    public RoomFinder(MainGUI display, RoomFinderListener finderListener) {
        mDisplay = display;
        this.finderListener = finderListener;
        localDevice = display.getLocalDevice();
    }
    
    //TODO need to cancel previous inquiries
    /**
     * Starts the search of devices and of the chat rooms on them
     */
    public void findAvailableRooms() throws BluetoothStateException {
        discoverDevices();
    }

    //Enables BlueCove, it should activate cached devices
    public void findAvailableRooms(boolean bluecove) throws BluetoothStateException {
        // This only switches BlueCove mode on; passing false keeps an earlier true. nLoops is
        // never reset, so the counting pass runs on the first BlueCove search only.
        if(bluecove) this.bluecove=bluecove;
        discoverDevices();
    }


    /** Closes both the search for the devices and the search for available chatrooms*/
    public void cancelSearch(){
        // agent is set by discoverDevices, so a search must have been started before this is
        // called.
        agent.cancelInquiry(this);
        agent.cancelServiceSearch(searchTransId);
        finderListener.clearDevices();
        // The arrays are left null; the next discoverDevices recreates them.
        emptyArrays();
    }


    private void emptyArrays() {
        //Set vars to defaults
        currentDevice = -1;
        nDevices = 0;
        nServices = 0;
        searchTransId = 0;

        //Unreference arrays
        devices = null;
        deviceClasses = null;
        services = null;
    }
    
    private void log(String m){
        System.out.println(m);
    }

    //Discovers bluetooth devices in the radius
    private void discoverDevices() throws BluetoothStateException {
        finderListener.setStatusMsg("Searching devices..." );
        // emptyArrays has just nulled devices, so both arrays are recreated every time. services
        // is created later, once nDevices is known.
        emptyArrays(); //a new search starts from no devices
        if (devices == null) {
            devices = new RemoteDevice[DEVICES_LIMIT];
            deviceClasses = new DeviceClass[DEVICES_LIMIT];
        }

        localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        agent = localDevice.getDiscoveryAgent();
        // This call returns at once. Results come back through deviceDiscovered and
        // inquiryCompleted on this object.
        agent.startInquiry(DiscoveryAgent.GIAC, this);
    }
    //Used to traverse the unknown number of devices in devices array
    private RemoteDevice getNextDevice(){
        // Returns null once every stored device has been visited or an empty slot is reached. Each
        // non-null return moves currentDevice on by one.
        if (currentDevice + 1 < nDevices) {
            if (devices[currentDevice + 1] != null) {
                log("getting device: "+(currentDevice+1));
                return devices[++currentDevice];
            }
        }
        return null;
    }
    
    private void discoverRooms(RemoteDevice device) throws BluetoothStateException {
        log("Discovering rooms...");
        UUID[] uuids = new UUID[1];
        uuids[0] = BTConstants.VALHALLA_CHAT;
        int[] attr = { BTConstants.SERVICE_NAME };
        // Only the service name is requested. The returned id is kept so a search can be
        // cancelled, and so callbacks from other searches are ignored in serviceSearchCompleted.
        searchTransId = agent.searchServices(attr, uuids, device, this);
        finderListener.searchingDevice(device);
    }

    class Listener implements DiscoveryListener {

        public void deviceDiscovered(RemoteDevice remoteDevice,
                DeviceClass deviceClass) {
            log("A remote Bluetooth device is discovered:");
            if(nDevices < DEVICES_LIMIT){
                devices[nDevices] = remoteDevice;
                deviceClasses[nDevices] = deviceClass;

                nDevices++;
                finderListener.addDevice(remoteDevice);
            }
            else{
                log("Devices limit ="+DEVICES_LIMIT+" has been reached");
            }
        }

        public void inquiryCompleted(int complete) {
            if (complete == DiscoveryListener.INQUIRY_TERMINATED) {
                log("Search cancelled");
            }
            else if (nDevices == 0) {
                mDisplay.displayAlert("There aren't any bluetooth devices in your area");
            } else {
                try {
                    services = new ServiceRecord[nDevices];
                    RemoteDevice rDevice = getNextDevice();
                    if (rDevice != null) {
                        finderListener.deviceDiscoveryFinished(nDevices);

                        discoverRooms(rDevice);
                    }

                } catch (BluetoothStateException ex) {
                    ex.printStackTrace();
                }
            }
        }

        public void servicesDiscovered(int transId, ServiceRecord[] records) {
            if (Util.hasUUID(records[0], BTConstants.VALHALLA_CHAT)) {
                //TODO obtain the servicerecord, and the device to make the connection
                services[currentDevice] = records[0];
                nServices++;
                log("A ValhallaChat room has been discovered");
            }

        }

        public void serviceSearchCompleted(int transId, int complete) {
            log("service search completed with code: " + complete);
            if (complete == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE ||
                    complete == DiscoveryListener.SERVICE_SEARCH_ERROR) {
                if (services[currentDevice] != null) {
                  services[currentDevice] = null;
                  nServices--;
                }

            }
            if (complete != DiscoveryListener.SERVICE_SEARCH_TERMINATED) {
                try {
                    RemoteDevice rDevice = getNextDevice();
                    if (rDevice != null) {
                        discoverRooms(rDevice);
                    } else if (nServices > 0) {
                        log("Room discovery finished");
                        finderListener.displayRooms(services, deviceClasses, nServices);
                    } else {
                        log("No rooms mate");
                        emptyArrays();
                        mDisplay.displayAlert("No chat rooms have been found");
                    }
                } catch (BluetoothStateException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /** Stores a discovered device; on the first BlueCove loop devices are only counted
     * @param remoteDevice
     * @param deviceClass
     */
    public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {

        //first BlueCove loop, the device is cached
        if (bluecove && nLoops <= 0) {
            // Counting pass: devices are counted but not stored, so nDevices can exceed
            // DEVICES_LIMIT here. It is reset before the second pass.
            nDevices++;
            log("1 device has been cached");
        } else {
            log("A remote Bluetooth device is discovered:");
            // Devices beyond DEVICES_LIMIT are logged and never reported to the listener.
            if (nDevices < DEVICES_LIMIT) {
                devices[nDevices] = remoteDevice;
                deviceClasses[nDevices] = deviceClass;

                nDevices++;
                finderListener.addDevice(remoteDevice);
            } else {
                log("Devices limit =" + DEVICES_LIMIT + " has been reached");
            }
        }
    }

    public void inquiryCompleted(int complete) {
        // A cancelled inquiry ends here, and no service search is started.
        if (complete == DiscoveryListener.INQUIRY_TERMINATED) {
            log("Search cancelled");
        } else if (nDevices == 0) {
            mDisplay.displayAlert("There aren't any bluetooth devices in your area");
        } else if(bluecove && nLoops <= 0){
            try {
                //Make a search again now that we know the cachedDevices
                nLoops++; //More than one iteration is not needed
                nDevices=0;
                discoverDevices(); //recursion
            } catch (BluetoothStateException ex) {
                ex.printStackTrace();

            }
        }else {
            try {
                // services has one entry per stored device, indexed like devices. Devices are
                // searched one at a time, and each following search is started from
                // serviceSearchCompleted.
                services = new ServiceRecord[nDevices];
                RemoteDevice rDevice = getNextDevice();
                if (rDevice != null) {
                    finderListener.deviceDiscoveryFinished(nDevices);
                    discoverRooms(rDevice);
                }
            } catch (BluetoothStateException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void servicesDiscovered(int transId, ServiceRecord[] records) {
        // Only records[0] is checked; a matching record is stored under currentDevice, the device
        // whose search is running.
        if (Util.hasUUID(records[0], BTConstants.VALHALLA_CHAT)) {
            services[currentDevice] = records[0];
            nServices++;
            log("A ValhallaChat room has been discovered");
        }
    }

    public void serviceSearchCompleted(int transId, int complete) {
        log("service search completed with code: " + complete);
        if (transId != searchTransId) {
            return; //the search was cancelled, a new one may be running
        }
        if (complete == DiscoveryListener.SERVICE_SEARCH_DEVICE_NOT_REACHABLE ||
                complete == DiscoveryListener.SERVICE_SEARCH_ERROR) {
            // An unreachable device or a failed search discards any room recorded for it, keeping
            // nServices equal to the number of non-null entries.
            if (services[currentDevice] != null) {
                services[currentDevice] = null;
                nServices--;
            }
        }
        // A terminated search stops the chain; any other completion moves on to the next device.
        if (complete != DiscoveryListener.SERVICE_SEARCH_TERMINATED) {
            try {
                RemoteDevice rDevice = getNextDevice();
                if (rDevice != null) {
                    discoverRooms(rDevice);
                } else if (nServices > 0) {
                    log("Room discovery finished");
                    // services can hold null entries for devices without a room. nServices counts
                    // only the filled entries, and deviceClasses shares their indexes.
                    finderListener.displayRooms(services, deviceClasses, nServices);
                } else {
                    log("No rooms mate");
                    emptyArrays();
                    mDisplay.displayAlert("No chat rooms have been found");
                }
            } catch (BluetoothStateException ex) {
                ex.printStackTrace();
            }
        }
    }
}
