/*
 * Defines the abstract base for DSRC device operations: opening and closing the link, serial
 * number and version queries, card and OBU commands, MF1 block access, firmware updates and toll
 * data exchange. The only shared state is dsrcCom, the communication channel. Connection status,
 * connection permission and USB permission requests are answered directly by that channel.
 * Concrete subclasses implement the abstract operations. The helper processData gives them one
 * request/response path: the protocol packs the request bytes into packets, dsrcCom transmits
 * them, and the protocol unpacks the reply packets.
 */
package com.lannovio.etc.sdk.core.dsrcapi;

import com.lannovio.etc.sdk.core.GvSdkResult;
import com.lannovio.etc.sdk.core.LoggerHelper;
import com.lannovio.etc.sdk.core.communicate.GvBaseDsrcCom;
import com.lannovio.etc.sdk.core.entity.CardInfo;
import com.lannovio.etc.sdk.core.entity.ObuSysInfo;
import com.lannovio.etc.sdk.core.etcframe.GvICpcVstResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcGetSecureResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcGetTollDataResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcRequest;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcSetTollDataResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcTransferChannelResponse;
import com.lannovio.etc.sdk.core.etcframe.GvIEtcVstResponse;
import com.lannovio.etc.sdk.core.protocol.GvBaseProtocol;

import java.util.ArrayList;
import java.util.List;

/** GvBaseDsrcAPI is base class of dsrc api */
public abstract class GvBaseDsrcAPI {
  /**
   * Package-private and never assigned in this class, so a subclass or same-package code must set
   * it before any delegating method or processData runs, otherwise the dereference throws
   * NullPointerException.
   */
  GvBaseDsrcCom dsrcCom;

  public abstract GvSdkResult initDsrc();

  public abstract GvSdkResult unInitDsrc();

  /**
   * Reports the channel's own state; this class keeps no connection flag of its own.
   */
  public boolean getConnStatus() {
    return dsrcCom.getConnStatus();
  }

  public boolean getConnPermission() {
    return dsrcCom.getConnPermission();
  }

  /**
   * Returns the channel's result unchanged.
   */
  public GvSdkResult requestUsbPermission() {
    return dsrcCom.requestUsbPermission();
  }

  public abstract GvSdkResult openDsrc(GvBaseProtocol protocol);

  public abstract GvSdkResult closeDsrc(GvBaseProtocol protocol);

  public abstract GvSdkResult setSerialPortBaudRate(GvBaseProtocol protocol, int baudRate);

  public abstract GvSdkResult readDeviceSn(GvBaseProtocol protocol, String[] sn);

  public abstract GvSdkResult writeDeviceSn(GvBaseProtocol protocol, String sn);

  public abstract GvSdkResult ctrlModulePower(GvBaseProtocol protocol, byte ctrlType);

  public abstract GvSdkResult getDsrcVersion(GvBaseProtocol protocol, String[] resp);

  public abstract GvSdkResult setDsrcParams(GvBaseProtocol protocol, byte id, byte settings);

  public abstract GvSdkResult iccReset(GvBaseProtocol protocol, byte type, String[] resp);

  /**
   * The request bytes go in; the response list is the place where the reply is expected.
   */
  public abstract GvSdkResult transChannel(GvBaseProtocol protocol, List<Byte> request, List<Byte> response);

  public abstract GvSdkResult dsrcCosCommand(
      GvBaseProtocol protocol,
      boolean retBoolValue,
      byte type,
      List<List<Byte>> request,
      List<List<Byte>> response);

  /**
   * This overload takes no protocol argument, unlike the one below, which uses typed frame
   * objects.
   */
  public abstract GvSdkResult obuCosCommand(
      byte type, List<List<Byte>> request, List<List<Byte>> response);

  public abstract GvSdkResult obuCosCommand(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcTransferChannelResponse response);

  public abstract GvSdkResult findObu(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcVstResponse response);

  /**
   * This overload takes entity objects instead of a protocol and frames, so callers work with card
   * and OBU info rather than raw frames.
   */
  public abstract GvSdkResult findObu(ObuSysInfo obuSysInfo, CardInfo cardInfo);

  public abstract GvSdkResult releaseObu(boolean isSecureObu, byte type, boolean hasCpc);

  public abstract GvSdkResult setMMI(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcResponse response);

  public abstract GvSdkResult eventReport(GvBaseProtocol protocol, GvIEtcRequest request);

  public abstract GvSdkResult getSecure(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcGetSecureResponse response);


  public abstract GvSdkResult getSecure(String longCardNum, byte ksam, List<Byte> secure);

  public abstract GvSdkResult updateDsrc(GvBaseProtocol protocol, String fileName);

  public abstract GvSdkResult setUpdateParams(GvBaseProtocol protocol, int bin, int pkgSize, int tmo, int pwr);

  public abstract GvSdkResult setSegmentParams(GvBaseProtocol protocol, int startPos, int segCheckSum, int lastSegSize, int unitSize);

  public abstract GvSdkResult sendUpdatePkgs(GvBaseProtocol protocol, short fileCrc, List<Byte> response);

  public abstract GvSdkResult authMf1(GvBaseProtocol protocol, byte sector, byte keyType, String key, byte isObuAuth, String efid);

  public abstract GvSdkResult readMf1(GvBaseProtocol protocol, byte ksam, byte blockNum, byte startPos, String[] block);

  public abstract GvSdkResult writeMf1(GvBaseProtocol protocol, byte encryptType, byte blockNum, String block);

  public abstract GvSdkResult optMf1Value(GvBaseProtocol protocol, byte opt, byte ksam, byte blockNum, byte backupBlockNum, int value);

  public abstract GvSdkResult writeMf1Key(GvBaseProtocol protocol, byte keyType, byte encryptType, byte sector, String key);

  public abstract GvSdkResult findCpc(GvBaseProtocol protocol, GvIEtcRequest request, GvICpcVstResponse response);

  public abstract GvSdkResult getTollData(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcGetTollDataResponse response);

  public abstract GvSdkResult setTollData(GvBaseProtocol protocol, GvIEtcRequest request, GvIEtcSetTollDataResponse response);



  /**
   * Runs one exchange: reqData is framed by the protocol, sent, and the decoded payload is written
   * into rspData. rspData is touched only when transmission succeeds.
   */
  protected GvSdkResult processData(GvBaseProtocol protocol, List<Byte> reqData, List<Byte> rspData) {
    // A single payload may yield several packets, so both directions are handled as lists of
    // packets.
    List<List<Byte>> reqPkgs = protocol.pack(reqData);

    // Fresh list that transmit fills with the received packets; it is separate from rspData so
    // that raw frames never reach the caller.
    List<List<Byte>> rspPkgs = new ArrayList<>();
    GvSdkResult result = dsrcCom.transmit(reqPkgs, rspPkgs);
    // On failure the method returns early and unPack is skipped; the log prints the code as two
    // hex digits, so a code of 10 appears as 0A.
    if (result != GvSdkResult.SUCCESS) {
      LoggerHelper.e("processData, protocol.transmit failed, code: %02X, msg: %s", result.getCode(), result.getMsg());
      return result;
    }

    // The unpack outcome, such as a framing or checksum failure, becomes the caller's result even
    // though transmission itself succeeded.
    return protocol.unPack(rspPkgs, rspData);
  }
}
