/*
 * Talks to the DSRC module over a serial port through the SerialPort class, choosing the device
 * node by Android API level. open must succeed before transmit, because send and recv use the
 * streams it sets up; close releases the port and both streams. transmit first writes every
 * request packet and then calls recv repeatedly. Each recv reads one frame: a 0x33 header, one
 * byte, a flag byte, a two-byte length, that many data bytes and one more byte. Reading stops once
 * the flag byte's low seven bits are zero.
 */
package com.lannovio.etc.sdk.core.communicate;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GvM700SerialComV2 extends GvBaseDsrcCom {
    /**
     * Total recv deadline in milliseconds, counted from the start of the call and shared by every
     * wait stage.
     */
    private final static int RECV_TIMEOUT = 3000;
    /**
     * Pause in milliseconds between polls of the input stream.
     */
    private final static int WAIT_SLEEP_TIME = 5;

    /**
     * Static, so the path the constructor picks is shared by every instance.
     */
    private static String mDevPath = "/dev/ttyHSL1";
    private static int mBaudrate = 115200;

    private SerialPort  mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream  mInputStream;
    /**
     * Assembles one frame in recv. The five header and length bytes, the data and the final byte
     * must fit in these 512 bytes together.
     */
    private byte mBuffer[] = new byte[512];

    public GvM700SerialComV2() {
        Log.e("ComV2", "SDK:" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT < 28) {
            mDevPath = "/dev/ttyHSL1";
        } else {
            mDevPath = "/dev/ttyMSM2";
        }

       // open() later calls openSerialPort on this object to obtain the streams.
       mSerialPort = new SerialPort(new File(mDevPath), mBaudrate, 0);
    }

    @Override
    public GvSdkResult initCom(Context context) {
        return GvSdkResult.SUCCESS;
    }

    @Override
    public GvSdkResult unInit() {
        return GvSdkResult.SUCCESS;
    }

    @Override
    public synchronized GvSdkResult open() {
        try {
            FileDescriptor ret = mSerialPort.openSerialPort();
            // A null descriptor counts as an open failure; the streams are fetched only on
            // success.
            if (null != ret) {
                mOutputStream = mSerialPort.getOutputStream();
                mInputStream = mSerialPort.getInputStream();
                Thread.sleep(100);

                return GvSdkResult.SUCCESS;
            }

            return GvSdkResult.DSRC_UART_OPEN_FAILED;
        } catch(IOException e) {
            e.printStackTrace();
            return GvSdkResult.CATCH_EXCEPTION;
        } catch(Exception e) {
            e.printStackTrace();
            LoggerHelper.e("Open dsrc catch exception: " + e.getMessage());
            return GvSdkResult.CATCH_EXCEPTION;
        }
    }

    @Override
    public synchronized GvSdkResult close() {
        if (mSerialPort != null) {
            mSerialPort.close();
        }

        try {
            // Both streams are set to null after closing, so a later send returns a parameter
            // error instead of writing to a closed stream.
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mInputStream!= null) {
                mInputStream.close();
                mInputStream = null;
            }

            return GvSdkResult.SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            return GvSdkResult.CATCH_EXCEPTION;
        }
    }

    @Override
    public synchronized GvSdkResult transmit(List<List<Byte>> reqData, List<List<Byte>> rspData) {
        // Every packet is written before any response is read. The first send failure returns at
        // once, and then nothing is read.
        int pkgCount = reqData.size();
        for (int i = 0; i < pkgCount; i++) {
            LoggerHelper.i("transmit[%d]: %s", reqData.get(i).size(),
                    GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(reqData.get(i)), reqData.get(i).size()));

            GvSdkResult result = send(reqData.get(i));
            if (result != GvSdkResult.SUCCESS) {
                LoggerHelper.e("transmit, dsrcCom.send failed, result code: %02X, msg: %s", result.getCode() & 0xFF, result.getMsg());
                return result;
            }
        }

        List<Byte> tmpRspDatas = new ArrayList<>();
        GvSdkResult result;
        do {
            tmpRspDatas.clear();
            result = recv(tmpRspDatas);
            if (result != GvSdkResult.SUCCESS) {
                LoggerHelper.e("transmit, dsrcCom.recv failed, result code: %02X, msg: %s", result.getCode() & 0xFF, result.getMsg());
                return result;
            }
            // Each frame is copied because tmpRspDatas is cleared on the next pass. The loop
            // continues while the low seven bits of byte 2 are non-zero: for example 0x81 asks for
            // another frame, while 0x80 or 0x00 ends the loop.
            rspData.add(new ArrayList<>(tmpRspDatas));
        } while((tmpRspDatas.get(2) & (byte) 0x7F) != 0x00);

        // result is SUCCESS here, because any failing recv has already returned.
        return result;
    }

    @Override
    protected synchronized GvSdkResult send(List<Byte> reqData) {
        // A null stream means open has not succeeded or close has already run.
        if (mOutputStream == null || reqData == null) {
            return GvSdkResult.API_PARAMS_ERROR;
        }

        try {
            mOutputStream.write(GvConvertUtils.convertListByte(reqData));
            return GvSdkResult.SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            LoggerHelper.e("串口发送数据失败：" + e.getMessage());
            return GvSdkResult.DSRC_UART_TRANSMIT_FAILED;
        }
    }

    @Override
    protected synchronized GvSdkResult recv(List<Byte> rspData) {
            byte mRead;
            // Every wait below compares against this one start time, so the whole frame must
            // arrive within the same 3000 ms.
            long stime = System.currentTimeMillis();
            int index = 0;
            try{
                // Wait for the 0x33 frame header
                while (true)
                {
                    // Bytes before the header are dropped, including a -1 end-of-stream result
                    // cast to byte.
                    mRead = (byte) mInputStream.read();
                    if(mRead == 0x33){
                        mBuffer[index++] = mRead;
                        break;
                    }
                    Thread.sleep(WAIT_SLEEP_TIME);
                    if(System.currentTimeMillis()-stime>RECV_TIMEOUT)
                        return GvSdkResult.DSRC_UART_RECV_DATA_TIMEOUT;
                }

                while (true)
                {
                    mRead = (byte) mInputStream.read();
                    // Repeated 0x33 bytes are skipped, so a run of headers collapses into the
                    // single one at index 0. The first other byte goes to index 1.
                    if(mRead != 0x33){
                        mBuffer[index++] = mRead;
                        break;
                    }
                    LoggerHelper.e("Read another 0x33:" + String.format("%02X",mRead));
                    Thread.sleep(WAIT_SLEEP_TIME);
                    if(System.currentTimeMillis()-stime>RECV_TIMEOUT)
                        return GvSdkResult.DSRC_UART_RECV_DATA_TIMEOUT;
                }

                // The byte stored at index 2 is the one transmit tests for follow-on frames. It is
                // compared with -1 before the cast, so a 0xFF byte is kept.
                while (true)
                {
                    int nByte = mInputStream.read();
                    if (nByte != -1) {
                        mBuffer[index++] = (byte) nByte;
                        break;
                    }
                    Thread.sleep(WAIT_SLEEP_TIME);
                    if(System.currentTimeMillis()-stime>RECV_TIMEOUT)
                        return GvSdkResult.DSRC_UART_RECV_DATA_TIMEOUT;
                }

                // Wait until the two length bytes are available
                int nAvailable = 0;
                while (true)
                {
                    // nAvailable starts at zero, so each of these loops polls available() at least
                    // once.
                    if(nAvailable >= 2)
                        break;

                    nAvailable = mInputStream.available();
                    Thread.sleep(WAIT_SLEEP_TIME);
                    if(System.currentTimeMillis()-stime>RECV_TIMEOUT)
                        return GvSdkResult.DSRC_UART_RECV_DATA_TIMEOUT;
                }

                LoggerHelper.i("readableSize: " + nAvailable);
                byte lenBuffer[] = new byte[2];
                int nRead = mInputStream.read(lenBuffer);
                if(nRead < 0)
                    return GvSdkResult.DSRC_UART_RECV_DATA_FAILED;

                // The length comes from the two raw bytes through GvConvertUtils.convertLen. Both
                // bytes are also kept in the frame, at indexes 3 and 4.
                short nDataLen = GvConvertUtils.convertLen(lenBuffer[0], lenBuffer[1]);
                LoggerHelper.i("dataFieldLen: " + nDataLen);
                mBuffer[index++] = lenBuffer[0];
                mBuffer[index++] = lenBuffer[1];

                // Rejects a negative length or one that would overflow mBuffer. With index at 5,
                // nDataLen can be at most 506, since 5 + 506 + 1 = 512.
                if (nDataLen < 0 || index + nDataLen + 1 > mBuffer.length)
                    return GvSdkResult.DSRC_UART_RECV_DATA_FAILED;

                // Wait until the data field plus the trailing byte is available
                nAvailable = 0;
                while (true)
                {
                    // More may be available when a follow-on frame has already arrived; only
                    // nDataLen + 1 bytes are read and the rest is left for the next recv.
                    if(nAvailable >=  (nDataLen + 1))
                        break;

                    nAvailable = mInputStream.available();
                    Thread.sleep(WAIT_SLEEP_TIME);
                    if(System.currentTimeMillis()-stime>RECV_TIMEOUT)
                        return GvSdkResult.DSRC_UART_RECV_DATA_TIMEOUT;
                }

                LoggerHelper.i("readableSize: " + nAvailable);
                // One byte more than nDataLen is read: the byte that follows the data field.
                byte dataBuffer[] = new byte[nDataLen + 1];
                nRead = mInputStream.read(dataBuffer);
                if(nRead < 0)
                    return GvSdkResult.DSRC_UART_RECV_DATA_FAILED;

                // The data goes after the five header and length bytes, so index then equals the
                // full frame length.
                System.arraycopy(dataBuffer, 0, mBuffer, index, nDataLen + 1);
                index += (nDataLen + 1);

                LoggerHelper.i("recv[%d bytes]: %s", index, GvConvertUtils.bytesToHexString(mBuffer, index));
                // Only the filled part of mBuffer is copied, so bytes left over from a longer
                // earlier frame are never returned.
                byte[] data = new byte[index];
                System.arraycopy(mBuffer, 0, data, 0, index);
                rspData.addAll(GvConvertUtils.convertByteArray(data));
            } catch (Exception e) {
                e.printStackTrace();
                return GvSdkResult.CATCH_EXCEPTION;
            }

            return GvSdkResult.SUCCESS;
    }
}
