// Stand-in for WaterFrames' me.srrapero720.waterframes.common.network.DisplayNetwork: sends display edits to the server.
// The host runs no WaterFrames server, so a block display's edit goes nowhere.
package me.srrapero720.waterframes.common.network;

public final class DisplayNetwork {
    private DisplayNetwork() {}

    public static void sendServer(DataPacket packet) {
    }
}
