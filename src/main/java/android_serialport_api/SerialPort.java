/*
 * Opens a serial device through a native library and exposes the returned descriptor as a pair of
 * file streams. The constructor only stores the path, baud rate and flags, and openSerialPort must
 * succeed before getInputStream or getOutputStream return anything but null.
 */
package android_serialport_api;

import android.os.Build;

import com.lannovio.etc.sdk.core.LoggerHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private static final String TAG = "SerialPort";

    private File mDevice;

    private int mBaudrate;

    private int mFlags;

    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    static {
        // Loaded once when the class initializes, since the native open and close below depend on
        // it.
        System.loadLibrary("serial_port");
    }

    public SerialPort(File device, int baudrate, int flags) throws SecurityException {
        this.mDevice = device;
        this.mBaudrate = baudrate;
        this.mFlags = flags;
    }

    public FileDescriptor openSerialPort() throws IOException {
        mFd = open(mDevice.getAbsolutePath(), mBaudrate, mFlags, Build.VERSION.SDK_INT);
        if (null == mFd) {
            LoggerHelper.e("native open returns null");
            // A null descriptor is the native failure signal, and the streams stay unset.
            throw new IOException();
        } else {
            LoggerHelper.i("Open dsrc serial port success, fd: " + mFd);
        }

        // Both streams wrap the one descriptor, so reads and writes go to the same device.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
        return mFd;
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    // JNI
    private native static FileDescriptor open(String path, int baudrate, int flags, int sdkVersion);

    public native void close();
}
