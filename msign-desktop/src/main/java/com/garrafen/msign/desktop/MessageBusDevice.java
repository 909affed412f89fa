package com.garrafen.msign.desktop;

import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.virtualdevice.VirtualDevice;
import com.garrafen.virtualdevice.VirtualDeviceHost;

import java.io.IOException;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class redirects input reports to the {@link VirtualDeviceHost}; keyboard reports (report 7) are typed
 * through the synthetic keyboard instead.
 */
public class MessageBusDevice extends AbstractDevice implements VirtualDevice {
    private static final Logger LOGGER = Logger.getLogger(MessageBusDevice.class.getName());

    /**
     * If true, setFeatureReport and getFeatureReport should stop waiting and return
     */
    private boolean reportCompleted = false;

    private VirtualDeviceHost host;
    
    public MessageBusDevice(String path, DeviceInformation devInfo, int devId, MSignServerConnection connection) {
        super(path, devInfo, devId, connection);
    }

    /**
     * Sends input data to the keyboard or mouse host.
     *
     * @param reportId Which HID report to use (first byte from the report)
     * @param bytes    Data to send to keyboard
     */
    @Override
    public void sendInputReport(int reportId, byte[] bytes) {
        if (reportId == 7) {
            // Bytes 2 and 3 carry key codes, read unsigned as 0 to 255, so the array needs at
            // least 4 bytes.
            int modifiers = bytes[1] & 0xFF;
            short key1 = (short) (bytes[2] & 0xFF);
            short key2 = (short) (bytes[3] & 0xFF);
            // A report with no keys is skipped, because each keystroke below already sends both
            // press and release.
            if (key1 == 0 && key2 == 0) {
                return;
            }
            short[] keys = new short[key2 == 0 ? 1 : 2];
            keys[0] = key1;
            if (key2 != 0) keys[1] = key2;
            // In the HID modifier byte, 0x02 is left Shift and 0x20 is right Shift.
            boolean shift = (modifiers & 0x02) > 0 || (modifiers & 0x20) > 0;
            com.garrafen.msign.keyboard.SyntheticKeyboard.send(keys, true, shift);
            com.garrafen.msign.keyboard.SyntheticKeyboard.send(keys, false, shift);
        } else {
            try {
                host.sendInputReport(getPath(), bytes);
            }
            catch(IOException e) {
            	LOGGER.log(Level.WARNING, "Problem sending input report to message bus device.", e);
            }
        }
    }

    /**
     * Gets the path to the device. Format: "/bus/BUS_ID-DEV_ID".
     *
     * @return Path to the device.
     */
    @Override
    public String getPath() {
        // For example, bus 3 and device 12 give "/bus/3-12".
        return "/bus/" + getBusId() + "-" + getDevId();
    }

    @Override
    public int getProductId() {
        return getDevInfo().getProductId();
    }

    @Override
    public int getVendorId() {
        return getDevInfo().getVendorId();
    }

    @Override
    public String getModel() {
        return getDevInfo().getProduct();
    }

    @Override
    public String getManufacturer() {
        return getDevInfo().getVendor();
    }

    /**
     * Sends a feature report and blocks until it has been completed.
     *
     * @param bytes Feature Report to be used.
     */
    @Override
    public void setFeatureReport(byte[] bytes) throws IOException {
    	reportCompleted = false;
    	final Object lock = new Object();
    	
    	// The report ID is the first byte read unsigned, so 0xF0 gives 240. The callback may run
    	// on another thread; it sets the flag under the same lock the caller waits on, so the
    	// caller sees it.
    	setFeatureReport(bytes[0] & 0xFF, bytes, (reportId, report) -> {
    		synchronized(lock) {
    			reportCompleted = true;
    			lock.notifyAll();
    		}
    	});
    	
    	// lock until report returns completed.
    	synchronized(lock) {
			// The loop rechecks the flag because wait can wake without notify. An interrupt is
			// re-flagged on the thread and reported as an IOException.
			while(!reportCompleted) try { lock.wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Couldn''t stop virtual device host interface."); }
		}
    }

    /**
     * Gets a feature report and copies that into the array bytes. See {@link MessageBusDevice#setFeatureReport(byte[])}
     * for more info.
     *
     * @param bytes Feature Report index and more should be added by this function.
     */
    @Override
    public void getFeatureReport(byte[] bytes) throws IOException {
    	reportCompleted = false;
    	// The reply is first copied into this buffer inside the callback, then copied back into
    	// the caller's array once the wait ends. A reply longer than bytes makes the first
    	// arraycopy throw.
    	byte[] reportOut = new byte[bytes.length];
    	
    	final Object lock = new Object();
    	
    	getFeatureReport(bytes[0] & 0xFF, bytes, (reportId, report) -> {
    		synchronized(lock) {
    			System.arraycopy(report, 0, reportOut, 0, report.length);
    			reportCompleted = true;
    			lock.notifyAll();
    		}
    	});
    	
    	// lock until report returns completed.
    	synchronized(lock) {
    		while(!reportCompleted) try { lock.wait(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); throw new IOException("Couldn''t stop virtual device host interface."); }
    	}
    	
    	System.arraycopy(reportOut, 0, bytes, 0, bytes.length);
    }

    @Override
    public void open(UUID sessionId) {
        // Nothing to do
    }

    @Override
    public void close(UUID sessionId) {
        // Nothing to do
    }

    @Override
    public void setOutputReport(byte[] bytes) {
    	// Output reports are ignored
    }

	@Override
	public void setVirtualDeviceHost(VirtualDeviceHost host) {
		this.host = host;
	}
}
