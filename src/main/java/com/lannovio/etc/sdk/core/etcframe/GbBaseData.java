/*
 * Gives request frames an alternating LLC control byte; the counter is static, so all instances
 * share it, and successive calls return 0x77, 0xF7, 0x77 and so on.
 */
package com.lannovio.etc.sdk.core.etcframe;

public class GbBaseData {
	/**
	 * LLC帧控制域，初始化为0，之后在0x77与0xF7之间交替。
	 */
	private static byte llcCtlField = 0x00;
	
	/**
	 * 生成LLC帧控制域
	 * @return 返回LLC帧控制域对应的字节
	 */
	protected byte makeLlcCtrlField() {
		
		if (llcCtlField == 0x77) {
			llcCtlField = (byte)0xF7;
		}else if(llcCtlField == (byte)0xF7) {
			llcCtlField = 0x77;
		}else {
			llcCtlField = 0x77;
		}
		
		return llcCtlField;
	}
}
