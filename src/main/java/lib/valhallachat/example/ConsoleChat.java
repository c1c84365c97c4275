/*
 * Runs a command-line Bluetooth chat that either hosts a room or searches for rooms and joins one,
 * reading typed lines from standard input. The object is handed to the library as display,
 * room-finder listener and packet receiver, so every callback just prints what it is given. The
 * rooms list links the two halves of joining: displayRooms fills it from a search, and join picks
 * from it by the typed number. Each new search first replaces it with an empty list.
 */
package lib.valhallachat.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import lib.valhallachat.BTConstants;
import lib.valhallachat.ChatPacket;
import lib.valhallachat.ChatPacketReceiver;
import lib.valhallachat.ChatRoom;
import lib.valhallachat.ChatServer;
import lib.valhallachat.Client;
import lib.valhallachat.MainGUI;
import lib.valhallachat.RoomFinder;
import lib.valhallachat.RoomFinderListener;

/**
 * Console chat, the caller's part of the library: hosts a room, or finds the rooms
 * around and joins one. Every callback prints what it gets.
 * <p>
 * Usage: <code>host NAME ROOM</code> or <code>join NAME [bluecove]</code>, then each
 * typed line is a message; <code>/quit</code> or the end of input leaves.
 * </p>
 */
public class ConsoleChat implements MainGUI, RoomFinderListener, ChatPacketReceiver {
    private String name;
    private LocalDevice localDevice;
    //Rooms listed by displayRooms, in the order of their numbers
    private volatile List<ServiceRecord> rooms = new ArrayList<ServiceRecord>();

    public ConsoleChat(String name, LocalDevice localDevice) {
        this.name = name;
        this.localDevice = localDevice;
    }

    public static void main(String[] args) throws IOException {
        // Hosting needs exactly three arguments and joining needs two or three; "host Anna", with
        // its room name missing, is neither, so it prints the usage and exits with status 2.
        boolean host = args.length == 3 && args[0].equals("host");
        if (!host && !(args.length >= 2 && args.length <= 3 && args[0].equals("join"))) {
            System.out.println("Usage: host NAME ROOM | join NAME [bluecove]");
            System.exit(2);
        }
        ConsoleChat chat = new ConsoleChat(args[1], LocalDevice.getLocalDevice());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        if (host) {
            chat.host(args[2], in);
        } else {
            // The flag is true only for a third argument of exactly "bluecove"; with two arguments
            // the comparison is against null and gives false.
            chat.join("bluecove".equals(args.length == 3 ? args[2] : null), in);
        }
    }

    /** Opens the room and sends each typed line to it until /quit, then closes the room */
    private void host(String roomName, BufferedReader in) throws IOException {
        ChatRoom room = new ChatRoom(this, roomName, false);
        room.setLocalClientName(name);
        ChatServer server = new ChatServer(localDevice, room);
        for (String line; (line = in.readLine()) != null && !line.equals("/quit"); ) {
            // The host's own lines enter the room through receivePacket, as message packets signed
            // with the user's name.
            room.receivePacket(new ChatPacket(ChatPacket.SIG_MSG, line, name));
        }
        room.disconnect();
        server.disconnect();
    }

    /** Searches rooms, joins the one whose number is typed, then sends each typed line */
    private void join(boolean bluecove, BufferedReader in) throws IOException {
        RoomFinder finder = new RoomFinder(this, this);
        find(finder, bluecove);
        Client client = null;
        // Until a room is joined, typed lines are commands; afterwards every line, "/find"
        // included, is sent as a message.
        for (String line; (line = in.readLine()) != null && !line.equals("/quit"); ) {
            if (client != null) {
                client.sendPacket(new ChatPacket(ChatPacket.SIG_MSG, line, name));
            } else if (line.equals("/find")) {
                // Cancels any search still running before a new one starts.
                finder.cancelSearch();
                find(finder, bluecove);
            } else if (line.matches("\\d{1,9}") && Integer.parseInt(line) >= 1
                    && Integer.parseInt(line) <= rooms.size()) {
                client = new Client(this, rooms.get(Integer.parseInt(line) - 1));
                client.setLocalName(name);
            } else {
                System.out.println("Type a listed room's number, /find or /quit");
            }
        }
        if (client != null) {
            client.disconnect();
        }
    }

    private void find(RoomFinder finder, boolean bluecove) throws IOException {
        // Emptied first, so between the start of a search and its displayRooms call every number
        // gets the hint rather than a stale room.
        rooms = new ArrayList<ServiceRecord>();
        if (bluecove) {
            finder.findAvailableRooms(true);
        } else {
            finder.findAvailableRooms();
        }
    }

    public void displayAlert(String msg) {
        System.out.println("Alert: " + msg);
    }

    public void displayInfo(String info) {
        System.out.println("Info: " + info);
    }

    public LocalDevice getLocalDevice() {
        return localDevice;
    }

    public void setStatusMsg(String msg) {
        System.out.println("Status: " + msg);
    }

    public void addDevice(RemoteDevice dev) {
        System.out.println("Device found: " + dev.getBluetoothAddress());
    }

    public void deviceDiscoveryFinished(int nDevices) {
        System.out.println("Devices found: " + nDevices);
    }

    public void searchingDevice(RemoteDevice device) {
        System.out.println("Searching rooms on " + device.getBluetoothAddress());
    }

    public void clearDevices() {
        System.out.println("Device list cleared");
    }

    public void displayRooms(ServiceRecord[] services, DeviceClass[] devClasses, int nServices) {
        List<ServiceRecord> found = new ArrayList<ServiceRecord>();
        for (int i = 0; i < services.length; i++) {
            // Null slots are skipped, and the printed number is found.size(), so the numbers have
            // no gaps: services [a, null, b] print as 1 and 2, and rooms becomes [a, b], matching
            // them.
            if (services[i] != null) {
                found.add(services[i]);
                DataElement roomName = services[i].getAttributeValue(BTConstants.SERVICE_NAME);
                // devClasses is indexed in step with services.
                int major = devClasses[i].getMajorDeviceClass();
                System.out.println(found.size() + ". " + (roomName == null ? "?" : roomName.getValue())
                        + " on a " + (major == BTConstants.MAJOR_CLASS_PHONE ? "phone"
                        : major == BTConstants.MAJOR_CLASS_COMPUTER ? "computer" : "device"));
            }
        }
        // Published only after the loop, so join never sees a half-built list.
        rooms = found;
        System.out.println("Type a room's number to join it, or /find to search again");
    }

    public void receivePacket(ChatPacket packet) {
        System.out.println(packet.toString());
    }

    public void disconnectClient(Client client) {
        System.out.println("Disconnected from the room");
    }
}
