// Stand-in for the HP JetAdvantage Link SDK (com.hp.jetadvantage.link.api.device), which is not
// served: DeviceInfo, only the members the app calls (DeviceInfoHandler, HpPrinterService: its
// text), written from those calls.
package com.hp.jetadvantage.link.api.device;

public class DeviceInfo {

    private final String modelName;
    private final String serialNumber;
    private final String firmwareVersion;

    public DeviceInfo(String modelName, String serialNumber, String firmwareVersion) {
        this.modelName = modelName;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
    }

    @Override
    public String toString() {
        return "modelName=" + modelName + ", serialNumber=" + serialNumber + ", firmwareVersion=" + firmwareVersion;
    }
}
