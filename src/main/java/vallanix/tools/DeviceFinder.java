package vallanix.tools;

import java.util.AbstractList;
import java.util.LinkedList;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.Device;

/**
* Tries to determine the best device for the given set of arguments
* */
public class DeviceFinder {

   private DeviceFinder(){


    }

    /**
   * Tries to load all dental units
   * */
    public static LinkedList<Device> getDentalUnits(IResourceProxy resProxy) {

        Device devQuery = new Device();
        devQuery.setDeviceType(2);

        LinkedList<Device> deviceList = null;
        try {
            deviceList = resProxy.getDevices(devQuery);
        }
        catch (Exception e) {
            RxLogWriter.writeLogMsg("DeviceFinder: failed to get devices", e);
        }

        return deviceList;

    }

    /**
     * Tries to determine the dental unit in current room.
     * @param curWorkstation Current workstation. Must be set
     * @param proxy Must be connected
     * @return Suggested dental unit or null, if no device could be found
     */
    public static Device getDentalUnitInCurRoom(Device curWorkstation, IResourceProxy proxy) {

        LinkedList<Device> devs = getDentalUnits(proxy);
        return getDentalUnitInCurRoom(curWorkstation, devs);
    }

    /**
     * Tries to determine the dental unit in current room.
     *
     * @param curWorkstation Current workstation. Must be set
     * @param alldevices     List of all available devices. Must be set
     * @return Suggested dental unit or null, if no device could be found
     */
    public static Device getDentalUnitInCurRoom(Device curWorkstation, AbstractList<Device> alldevices) {

        // A missing list or workstation returns null instead of throwing.
        if ((alldevices == null) || (curWorkstation == null)) {
            return null;
        }

        int roomID = curWorkstation.getRoomID();
        // A room ID of zero or less means the workstation has no room, so no unit can be matched.
        if (roomID <= 0) {

            return null;
        }

        Device unit = null;
        // The first type-2 device in list order that shares the room wins.
        for (Device dev : alldevices) {
            if ((dev.getDeviceType() == 2) && (dev.getRoomID() == roomID)) {
                unit = dev;
                break;
            }
        }

        return unit;
    }

    /**
     * <ul>
     * <li>Checks that device is enabled</li>
     * <li>Checks that there is any configured device available</li>
     * <li>Tries to return the device, which is configured in local software setup</li>
     * </ul>
     *
     * @param localSettings   Must be set in order to get the local software setup
     * @param clientWS        Must be set. Could be used later for finding suggested device
     * @param proxy           Must be set. Current resource proxy for getting all devices
     * @return                Configured device or null. If null is returned, the suggested Device
     * can still be found using {@link DeviceFinder#getDentalUnitInCurRoom} {@link DeviceFinder#getDentalUnits}
     *
     */
    public static Device getConfiguredDevice(CLocalSettings localSettings, Device clientWS, IResourceProxy proxy) {

        if ((localSettings == null) || (clientWS == null) || (proxy == null)) {
            return null;
        }

        // Setting 51 must be at least 1, otherwise the lookup is switched off.
        int enabled = CLocalSettings.getIntVal(51);

        if (enabled < 1) {
            return null;
        }

        LinkedList<Device> units = DeviceFinder.getDentalUnits(proxy);

        if (units == null) {
            return null;
        }

        Device device = findConfiguredPlanlinkUnit(localSettings, clientWS, units);

        return (device);
    }

    /**
     * <ul>
     * <li>Tries to return the device, which is configured in local software setup</li>
     * <li>Otherwise tries to find a unit with the configured address or one in the same room</li>
     * </ul>
     *
     * @param localSettings   Must be set in order to get the local software setup
     * @param clientWS        Must be set. Current client
     * @param units           List of all dental units. Must be set.
     * @return configured device (still needs to be checked, if always online) or null
     */
    public static Device findConfiguredPlanlinkUnit(CLocalSettings localSettings, Device clientWS, AbstractList<Device> units) {


        String hostname = CLocalSettings.getStringVal(50, false);

        int portnumber = CLocalSettings.getIntVal(50);
        // Setting 53 picks the device: 0 means "no device", so null is returned with no fallback.
        // A value above 0 is a device ID. The default of -1 falls through to matching by host and
        // port.
        int deviceId = CLocalSettings.getIntVal(53, -1);

        // if deviceId =0 then "no Device" is selected
        Device selectMe = null;
        boolean noDeviceSelected = false;
        if (deviceId == 0){
            noDeviceSelected = true;
        }
        else if (deviceId > 0) {
            for (Device unit : units) {
                if (unit.getDeviceID() == deviceId) {
                    selectMe = unit;
                    break;
                }
            }
        }
        else if (hostname != null) {
            for (Device unit : units) {
                String unitHost = unit.getIpAddress();
                if (unitHost == null) {
                    continue;
                }

                // Only addresses written as host:port are considered. An unparseable port becomes
                // -2, so it never matches a normal port setting.
                String[] split = unitHost.split(":");
                if (split.length > 1) {
                    int nPort = StrTools.parseInt(split[1], -2);
                    boolean isSameIp = hasDevicesSameIp(hostname, split[0]);
                    if (isSameIp && (portnumber == nPort)) {
                        System.out.println("DeviceFinder: no planlink device configured, but found one with the same ip");
                        selectMe = unit;
                        break;
                    }

                }

            }
        }

        // When neither the ID nor the address finds a unit, the unit in the workstation's room is
        // used. This covers an ID that is set but not present in the list.
        if(!noDeviceSelected) {
            if (selectMe == null) {
                selectMe = getDentalUnitInCurRoom(clientWS, units);

                if (selectMe != null) {
                    System.out.println("DeviceFinder: no planlink configured, but found one in the same room..");
                }
            }
        }


        return selectMe;
    }

    public static  boolean hasDevicesSameIp(String localIp, String ipInDb) {

        boolean isSame = StrTools.safeEquals(localIp, ipInDb);
        try {

            if (!isSame) {
                boolean isLocalhost1 = StrTools.safeEquals(localIp, "localhost");
                isLocalhost1 |= StrTools.safeEquals(localIp, "127.0.0.1");

                boolean isLocalhost2 = StrTools.safeEquals(ipInDb, "localhost");
                isLocalhost2 |= StrTools.safeEquals(ipInDb, "127.0.0.1");
                if (isLocalhost1 && isLocalhost2)
                    isSame = true;
                else {
                    String curWsIp = RxTools.getClientIP();
                    if (StrTools.safeEquals(curWsIp, ipInDb)){
                        isSame = true;
                    }
                }
            }

        }
        catch (Exception e){

            isSame = false;
        }
        return (isSame);
    }
}
