/*
 * Holds bytes in a fixed 2048-byte circular queue: ringWrite appends at writePointer, ringRead
 * consumes from readPointer, and size counts the unread bytes. When a write overruns unread data,
 * the oldest bytes are lost and readPointer moves to writePointer, so reads restart at the oldest
 * surviving byte.
 */
package etc.obu.util;

public class RingBuf {

	private int max; //总容量：获取时不能移动，于是需要3个变量进行控制
	private int size;
	private int writePointer; 
	private int readPointer;
	private byte[] buffer;
	
	public RingBuf(){
		max = 2048; // 默认容量 2048
		buffer = new byte[max];
		initRing();
	}
	
	public void initRing(){
		size = 0;
		writePointer = 0;
		readPointer = 0;
	}
	
//依靠writePointer，往环形内存写入，并且长度不会超过总线长度
	public void ringWrite(byte[] data, int start, int len ){
		// A write of 2048 bytes or more is dropped whole, not truncated.
		if (data == null || len == 0 || len >= max){ //长度不可以=0， 也不可以 >= max
			return ;
		}
		int index = writePointer + len; //末尾的下一个位置， 而不是本字节位置
		if (index >=  max){//超出末尾时分两段写入
			int temp = max - writePointer;//目前末尾 开始 距离总线末尾一段到
			System.arraycopy(data, start, buffer, writePointer, temp);
			System.arraycopy(data, start + temp, buffer, 0, len-temp);
			// With writePointer 2040 and len 20, 8 bytes go to the end and 12 to the start, and
			// writePointer becomes 12; when index equals max, the second copy is empty and
			// writePointer wraps to 0.
			writePointer = len-temp; //两段计算式
		}else{
			System.arraycopy(data, start, buffer, writePointer, len);
			writePointer += len;//写指针往前移动
		}
		size += len;
		if (size > max){ //覆盖了未读数据：最旧的数据从写指针处开始
			size = max;
			readPointer = writePointer;
		}
	}
	
	public int ringSize(){
		return size;
	}

	//依靠readPointer，从内存中往外取，并且长度不会超过已有数据长度
	public int ringRead(byte[] data, int start, int len ){
		if (data == null || len == 0){ //长度必须是正数
			return 0;
		}
		// A read returns at most size bytes, and 0 when the buffer is empty.
		if (len > size){//不够指定长度，提取不必每次都要指定长度
			len  = size;
		}
		int index = readPointer + len; //末尾的下一个位置， 而不是本字节位置
		if (index >=  max){//超出末尾时分两段读取
			int temp = max - readPointer;//目前末尾 开始 距离总线末尾一段到
			System.arraycopy(buffer,readPointer,  data, start, temp);
			System.arraycopy(buffer, 0, data, start + temp, len-temp);
			readPointer = len-temp; //两段计算式
		}else{
			System.arraycopy(buffer, readPointer, data, start, len);
			readPointer += len;//读指针往前移动
		}
		size -= len;
		return len;
	}
}
