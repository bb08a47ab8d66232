// Stand-in for Bixolon's printer SDK (com.bixolon.printer), which no registry serves.
// It plays a Bixolon Bluetooth printer with card reader: it answers through the Handler it is given,
// with the message numbers MainActivity reads, and writes what the printer would print to standard output.
package com.bixolon.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class BixolonPrinter {

    private final Handler mHandler;

    public BixolonPrinter(Context context, Handler handler, Looper looper) {
        mHandler = handler;
    }

    private Set<BluetoothDevice> pairedDevices() {
        Set<BluetoothDevice> devices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        return devices == null || devices.isEmpty() ? null : devices;
    }

    public void findBluetoothPrinters() {
        mHandler.obtainMessage(7, pairedDevices()).sendToTarget();
    }

    public void connect(String address) {
        mHandler.obtainMessage(1, 1, 0).sendToTarget();
        boolean paired = BluetoothAdapter.getDefaultAdapter().getBondedDevices().stream()
                .anyMatch(device -> device.getAddress().equals(address));
        mHandler.obtainMessage(1, paired ? 2 : 0, 0).sendToTarget();
    }

    public void disconnect() {
        mHandler.obtainMessage(1, 0, 0).sendToTarget();
    }

    public void printText(String text, int alignment, int attribute, int size, boolean getResponse) {
        System.out.println(text);
    }

    public void print1dBarcode(String data, int barCodeSystem, int alignment, int width, int height,
            int characterPosition, boolean getResponse) {
        System.out.println("[codigo de barras " + data + ", simbologia " + barCodeSystem
                + ", ancho " + width + ", alto " + height + "]");
    }

    public void lineFeed(int lines, boolean getResponse) {
        for (int i = 0; i < lines; i++) {
            System.out.println();
        }
    }

    public void getMsrMode() {
        mHandler.obtainMessage(2, 30, 0).sendToTarget();
    }
}
