/*
 * Gives protocol classes a pack/unpack contract and two shared helpers for a TLV block format.
 * composeTLV numbers each command from 1 and writes it as ID, length and data behind a 0x80 header
 * and an overall length. decomposeTLV reads a 0x81-headed response back into one list per entry.
 * Both use the length encoding built by changeToTlvVariableLen: one byte up to 128, 0x81 plus one
 * byte up to 255, and 0x82 plus two bytes, high byte first, above that. Both reject lengths above
 * 0x180; composeTLV counts its header and length bytes, while decomposeTLV counts only the body.
 */
package com.lannovio.etc.sdk.core.protocol;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.utils.GvConvertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 定义基本协议接口
 */
public abstract class GvBaseProtocol {

    /**
     * 函数功能：请求数据的打包
     *
     * @param cmdData 为待打包的数据
     * @return 打包好的请求数据
     */
    public abstract List<List<Byte>> pack(List<Byte> cmdData);

    /**
     * 函数功能：响应数据的拆包和解析
     *
     * @param rspData 为待解析的数据
     * @param result  为解析后的数据
     * @return GvSdkResult
     */
    public abstract GvSdkResult unPack(List<List<Byte>> rspData, List<Byte> result);

    /**
     * Sums the encoded size of every entry first, so nothing is appended when the block would be
     * too long. Example: entries of 5 and 200 bytes take 5+2 and 200+3, so cmdLen is 210. The
     * header and the 81 D2 length bring the total to 213, under 0x180, and the output is 80 81 D2
     * 01 05 ... 02 81 C8 ....
     */
    public GvSdkResult composeTLV(List<List<Byte>> inData, List<Byte> outData){
        if (null == outData) {
            outData = new ArrayList<>();
        }

        int tlvCmdNum = inData.size();
        int[] tlvCmdLenList = new int[tlvCmdNum];
        int cmdLen = 0;
        for(int i = 0; i < tlvCmdNum; i++){
            tlvCmdLenList[i] = inData.get(i).size();
            // The extra bytes per entry are one ID byte plus the length field: 1 byte for lengths
            // up to 128, 2 for 129 to 255, and 3 from 0x100 up, matching changeToTlvVariableLen.
            if(tlvCmdLenList[i] > 128){
                if(tlvCmdLenList[i] >= 0x100){
                    cmdLen += tlvCmdLenList[i] + 4;
                }else {
                    cmdLen += tlvCmdLenList[i] + 3;
                }
            }else  {
                cmdLen += tlvCmdLenList[i] + 2;
            }
        }
        // totalLen adds the 0x80 header and the block's own length field to the body size, and
        // only this total is compared with 0x180.
        int totalLen = cmdLen;
        if(totalLen > 128){
            if(totalLen >= 0x100){
                totalLen += 4;
            }else{
                totalLen += 3;
            }
        }else {
            totalLen += 2;
        }
        if(totalLen > 0x180){
            return GvSdkResult.FRAME_TLV_REQ_LEN_ERROR;
        }
        // 包头
        outData.add((byte)0x80);
        // 长度域
        outData.addAll(changeToTlvVariableLen(cmdLen));

        // Entry IDs start at 1 and follow list order; since every entry takes at least two bytes,
        // the 0x180 cap keeps IDs well below 256.
        for(int i = 0; i < tlvCmdNum; i++){
            // Tlv 指令ID
            outData.add((byte)(i+1));
            // Tlv 指令长度
            outData.addAll(changeToTlvVariableLen(inData.get(i).size()));
            // Tlv 指令数据
            outData.addAll(inData.get(i));
        }
        return GvSdkResult.SUCCESS;
    }

    /**
     * Expects a 0x81 header, a block length, then cosNums entries, each made of an unchecked ID
     * byte, a length and data. Each entry's data becomes one list in outData, in order. The block
     * length is only compared with 0x180, not with the entries read, and bytes after the last
     * requested entry are ignored.
     */
    public GvSdkResult decomposeTLV(List<Byte> inData, int cosNums, List<List<Byte>> outData){
        byte[] tmpPrintData = GvConvertUtils.convertListByte(inData);
        LoggerHelper.i("decomposeTLV，inData: " + GvConvertUtils.bytesToHexString(tmpPrintData, tmpPrintData.length));
        int tmpIndex = 0;
        int cmdLen = 0;

        // A response shorter than its lengths say, or with fewer entries than cosNums, runs out
        // of bytes; that is a length error, not a crash.
        try {
            if(inData.get(tmpIndex++) != (byte)0x81){
                return GvSdkResult.FRAME_TLV_RSP_HEADER_ERROR;
            }
            if(null == outData) {
                outData = new ArrayList<>();
            }
            // 长度字节按无符号数读取
            cmdLen = inData.get(tmpIndex) & 0xff;
            // A first length byte up to 128 is the length itself, and 129 (0x81) means the next
            // byte holds it. Any larger value is read as 0x82 with two bytes following. Example:
            // 81 C8 gives 200 and moves tmpIndex past both bytes.
            if(cmdLen <= 128){
                tmpIndex++;
            } else if (cmdLen == 129){
                cmdLen = inData.get(tmpIndex+1) & 0xff;
                tmpIndex += 2;
            }else {
                // The two bytes are passed to convertLen in reverse of their frame order, matching
                // the high-byte-first order that changeToTlvVariableLen writes.
                cmdLen = GvConvertUtils.convertLen(inData.get(tmpIndex+2), inData.get(tmpIndex+1));
                tmpIndex += 3;
            }
            LoggerHelper.i("Rsp TLV total: " + cmdLen);
            if(cmdLen > 0x180){
                return GvSdkResult.FRAME_TLV_RSP_LEN_ERROR;
            }

            for(int i = 0; i < cosNums; i++){
                // Moves from the entry ID byte, where the previous step left tmpIndex, to the
                // entry's length byte; the ID is not checked.
                tmpIndex++;
                cmdLen = inData.get(tmpIndex) & 0xff;
                if(cmdLen <= 128){
                    tmpIndex++;
                } else if (cmdLen == 129){
                    cmdLen = inData.get(tmpIndex+1) & 0xff;
                    tmpIndex += 2;
                }else {
                    cmdLen = GvConvertUtils.convertLen(inData.get(tmpIndex+2), inData.get(tmpIndex+1));
                    tmpIndex += 3;
                }

                List<Byte> tmpData = new ArrayList<>();
                int j;
                for(j = 0; j < cmdLen; j++){
                    tmpData.add(inData.get(j + tmpIndex));
                }
                // j equals cmdLen here, so tmpIndex lands on the next entry's ID byte.
                tmpIndex += j;
                LoggerHelper.i("decomposeTLV result[%d]: %s", i, GvConvertUtils.bytesToHexString(GvConvertUtils.convertListByte(tmpData), tmpData.size()));
                outData.add(tmpData);
            }

        } catch (IndexOutOfBoundsException e) {
            return GvSdkResult.FRAME_TLV_RSP_LEN_ERROR;
        }

        return GvSdkResult.SUCCESS;
    }


    /**
     * Returns null above 0x180, but composeTLV's total check keeps every value it passes at or
     * below that. Examples: 128 gives 80, 200 gives 81 C8 and 300 gives 82 01 2C.
     */
    private List<Byte> changeToTlvVariableLen(int inData){
        if(inData > 0x180){ // 长度超越规范定义的最大值
            return null;
        }
        List<Byte> change = new ArrayList<>();

        if (inData > 128) {
            if (inData >= 0x100) {
                change.add((byte)0x82);
                change.add((byte)((inData >> 8) & 0xff));
                change.add((byte)(inData & 0xff));
            } else {
                change.add((byte)0x81);
                change.add((byte)inData);
            }
        } else {
            change.add((byte)inData);
        }
        return change;
    }
}
