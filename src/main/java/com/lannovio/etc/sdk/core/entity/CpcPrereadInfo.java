/*
 * Describes one read request, giving the target file, byte offset and length, and holds the bytes
 * returned for it in a list the object owns.
 */
package com.lannovio.etc.sdk.core.entity;

import java.util.ArrayList;
import java.util.List;

public class CpcPrereadInfo {
	private CpcPrereadFile file;
	/**
	 * offset and readLen are signed bytes, so a value of 200 must be passed as (byte) 200, which
	 * is -56.
	 */
	private byte offset;
	private byte readLen;
	private List<Byte> readData = new ArrayList<Byte>();
	
	public CpcPrereadInfo(CpcPrereadFile file, byte offset, byte readLen) {
		this.file = file;
		this.offset = offset;
		this.readLen = readLen;
	}
	
	public CpcPrereadFile getFile() {
		return file;
	}
	
	public void setFile(CpcPrereadFile file) {
		this.file = file;
	}
	
	public byte getOffset() {
		return offset;
	}
	
	public void setOffset(byte offset) {
		this.offset = offset;
	}
	
	public byte getReadLen() {
		return readLen;
	}
	
	public void setReadLen(byte readLen) {
		this.readLen = readLen;
	}
	
	public List<Byte> getReadData() {
		return readData;
	}
	
	/**
	 * The incoming elements are copied into the object's own list; a null argument makes addAll
	 * throw NullPointerException after the old data was already cleared.
	 */
	public void setReadData(List<Byte> readData) {
		this.readData.clear();
		this.readData.addAll(readData);
	}
}
