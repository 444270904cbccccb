package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.lannovio.etc.sdk.core.communicate.GvUsbManage;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * STAND-IN for the USB link between the handset and its DSRC reader, under Robolectric. The stock
 * ShadowUsbDeviceConnection writes both directions into one pipe, so IN transfers never return
 * device data; {@link Connection} hands OUT transfers to the reader stand-in and returns its replies
 * on IN transfers, in 64-byte packets (a header byte with the length in its low 6 bits and 0x80
 * while more follow, then the bytes). A message goes to the reader when its last packet, the one
 * without 0x80, has come. A connection opened before an unplug fails every transfer, as on a
 * device. {@link Manager} grants permission the way Android does:
 * it fires the PendingIntent given to requestPermission with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED. Use both shadows with {@code @Config(shadows = ...)}.
 */
public final class UsbLinkStandIn {
    static volatile DsrcReaderStandIn reader;
    private static final Deque<byte[]> inPackets = new ArrayDeque<>();
    private static final ByteArrayOutputStream outMessage = new ByteArrayOutputStream();
    private static volatile int unplugs;

    private UsbLinkStandIn() {
    }

    /** Attaches the reader as USB device VID 0x0471 / PID 0x1230, interface 0: endpoint 0 IN, 1 OUT. */
    public static UsbDevice attach(Context context, DsrcReaderStandIn dsrcReader) throws Exception {
        // Android keeps a granted permission for the package; a previous attach in this process
        // has already gone through the permission request.
        boolean granted = reader != null;
        reader = dsrcReader;
        synchronized (inPackets) {
            inPackets.clear();
            outMessage.reset();
        }
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, GvUsbManage.USB_BUF_LEN, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, GvUsbManage.USB_BUF_LEN, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "dsrc", 0xFF, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "dsrc", 0, 100);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", GvUsbManage.USB_VENDORID, GvUsbManage.USB_PRODUCTID, 0xFF, 0, 0,
                "reader", "dsrc", "1", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    /** Unplugs the device: it leaves the device list and Android broadcasts ACTION_USB_DEVICE_DETACHED. */
    public static void detach(Context context, UsbDevice device) {
        unplugs++;
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** Sets the model to JDN-AL00 and attaches a reader stand-in with the shipped data file. */
    public static DsrcReaderStandIn attachReader() throws Exception {
        ShadowBuild.setModel("JDN-AL00");
        DsrcReaderStandIn dsrcReader = new DsrcReaderStandIn(DsrcReaderStandIn.DATA_FILE);
        attach(RuntimeEnvironment.getApplication(), dsrcReader);
        return dsrcReader;
    }

    /** Runs what the main looper holds, such as the permission broadcast. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private final int unplugsAtOpen = unplugs;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (unplugsAtOpen != unplugs) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] message;
                synchronized (inPackets) {
                    outMessage.write(buffer, 1, buffer[0] & 0x3F);
                    if ((buffer[0] & 0x80) != 0) {
                        return length;
                    }
                    message = outMessage.toByteArray();
                    outMessage.reset();
                }
                queue(reader.receive(message, 0, message.length));
                return length;
            }
            byte[] packet;
            synchronized (inPackets) {
                packet = inPackets.poll();
            }
            if (packet == null) {
                return -1;
            }
            System.arraycopy(packet, 0, buffer, 0, packet.length);
            return packet.length;
        }

        private static void queue(byte[] reply) {
            synchronized (inPackets) {
                for (int pos = 0; pos < reply.length; ) {
                    int n = Math.min(GvUsbManage.USB_PACKAGE_LEN, reply.length - pos);
                    byte[] packet = new byte[n + 1];
                    packet[0] = (byte) (n | (pos + n < reply.length ? 0x80 : 0));
                    System.arraycopy(reply, pos, packet, 1, n);
                    inPackets.add(packet);
                    pos += n;
                }
            }
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pi) {
            grantPermission(device);
            Intent result = new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            try {
                pi.send(RuntimeEnvironment.getApplication(), 0, result);
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
