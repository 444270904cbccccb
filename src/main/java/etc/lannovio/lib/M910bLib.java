/*
 * Declares static entry points implemented in the native m910b library, which the static
 * initializer loads once when the class is first initialized.
 */
package etc.lannovio.lib;

public class M910bLib {
    
    static{
        // If the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class
        // fails to initialize, so none of the methods below can be called.
        System.loadLibrary("m910b");
    }   
     
     public native static int  DsrcOpen();  /* 开启读卡器： */
     public native static int  NewDsrcOpen(int style);  /* 开启读卡器： */
     public native static void DsrcClose(); /* 关闭读卡器： */
     public native static int  DoCommand(byte[] command, int cmdLen, byte[] response); /* 指令调用 返回长度 */
     public native static int  DoReceive (byte[] outbuf); /* 指令接收， 用于传递系统事件并返回读卡器主动上送的数据。*/
     public native static void SetTimeOut(int timeout); /* 设置超时时间 */
     public native static int  CtrlPower (int isOn);         /*控制模块扩展电源： */
     public native static int  Uart0Test (); /*Uart0测试接口，用户无需关注 */ 
  	 public native static int  ComSetSpeed (int baud_rate); 
  	 public native static int SimCheck ();
  	 public native static int Uart0Open(int speed, int bOtherPort);
  	 public native static void Uart0Close();
  	 public native static int Uart0SendData(byte[] data, int len);
  	 public native static int Uart0ReceiveData(byte[] data, int timeout, int lenIsAck);
}
