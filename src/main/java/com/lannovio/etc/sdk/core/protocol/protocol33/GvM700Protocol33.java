/*
 * Sends each command as one unsplit packet made only of the subclass's data field, with no header,
 * sequence number or BCC added here. Every received packet is handed to checkRspFrame, which
 * appends its payload to outData.
 */
package com.lannovio.etc.sdk.core.protocol.protocol33;

import com.lannovio.etc.sdk.core.GvSdkResult;

import java.util.ArrayList;
import java.util.List;

public abstract class GvM700Protocol33 extends GvProtocol33 {

    /**
     * Cleared and refilled by each pack call, so the returned list is only valid until the next
     * pack.
     */
    private List<List<Byte>> outDataLists = new ArrayList<List<Byte>>();

    // 产生报文
    @Override
    public List<List<Byte>> pack(List<Byte> inData) {
        // 清空数据
        outDataLists.clear();

        // 构造数据域
        List<Byte> dataFields = makeDataField(inData);
        // M700中每个指令封装成一个完整的报文
        outDataLists.add(dataFields);
        return outDataLists;
    }

    // 解析应答报文，inData是接收到的每一包数据的集合，outData是将各包的
    // 数据域解析并合并到一起的数据
    @Override
    public GvSdkResult unPack(List<List<Byte>> inData, List<Byte> outData) {
        // M700中不拆包或合并数据包

        if (outData == null) {
            // A local list replaces a null outData, so the results are then not visible to the
            // caller.
            outData = new ArrayList<Byte>();
        }

        int inDataSize = inData.size();
        GvSdkResult result;
        // 遍历每一包数据（报文）
        for (int i =0; i < inDataSize; i++) {
            // 检查并整理每一包的数据域，存入outData
            result = checkRspFrame(inData.get(i), outData);
            if (result != GvSdkResult.SUCCESS) {
                return result;
            }
        }

        return GvSdkResult.SUCCESS;
    }

    /**
     * 构造数据域
     * @param cmdData 指令数据
     * @return 数据域
     */
    protected abstract List<Byte> makeDataField(List<Byte> cmdData);

    /**
     * 检查响应帧数据
     * @param rspData 需要检查的帧
     * @param outData 解析反馈数据后的返回数据
     * @return 校验结果
     */
    protected abstract GvSdkResult checkRspFrame(List<Byte> rspData, List<Byte> outData);
}
