/*
 * Reads an Intel HEX text file when constructed and rebuilds its data as segments. Each
 * extended-address record (type 04) opens a new segment, and data records (type 00) are appended
 * to the current segment as hex digits, with gaps filled by FF bytes. On the end record (type 01)
 * the segments are sorted by start address and cut into sections of at most segmentMaxLen bytes,
 * which the getters expose. ConvertHexToBin instead joins all segments into one byte array, again
 * padding the gaps between them with FF. The field status holds 0 after a successful load or a
 * negative code otherwise.
 */
package etc.obu.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class AnalyzeHexFile   {
	/**
	 * Start address and hex-digit content of each segment are kept index-aligned, and only the
	 * first segmentNum entries are in use.
	 */
	int[] segmentStartAddr = new int[10]; //片地址
	String[] segmentContent = new String[10];
	int segmentNum;
	/**
	 * Counted in bytes, not hex digits; doCutSegment cuts each segment into pieces of this size.
	 */
	int segmentMaxLen; // 每片最大容量 在类初始化中进行
	/**
	 * 0 when loading succeeded, -1 when the path is not an existing regular file, or else the
	 * negative code returned by ReadHexFile.
	 */
	int status;
	
	/**
	 * Filled only by doCutSegment; until then the count is 0 and both arrays are null.
	 */
	int sectionNum;
	int[] sectionAddr;
	String[] sectionContent;
	
	/**
	 * Parse results of the last line, written by AnalyzeOneline and read straight afterwards by
	 * ReadHexFile: pos is the record's 16-bit address, len its byte count, type its record type.
	 */
	String content; //文件内容 只有一行，的内容暂存
	int pos;
	byte type;
	int len;

	public AnalyzeHexFile(String filename){
		segmentNum = 0;
		segmentMaxLen = 1024;
		status = 0;
		sectionNum = 0;
		sectionAddr = null;
		sectionContent =  null;
		File f = new File(filename);
		if ((!f.exists()) || (!f.isFile()) ){
			status = -1; //文件不存在
		}else{		
			// status must be 0 while ReadHexFile runs, because doCutSegment, which it calls, does
			// nothing unless status is 0.
			status = 0;
			status = ReadHexFile(filename);
		}
	}
	
	/*
	 文件格式 ：开始一个':', 4字节，长度、addr、类型， 内容， 1字节的CRC
	 类型有  00数据  04 扩展地址， 01 结束
	 */
	private boolean AnalyzeOneline(String line){
		if (line == null || line.isEmpty()){
			return false;			
		}
		if (line.charAt(0) != ':'){
			return false; //必须要字符':'
		}
		// The eight hex digits after the colon decode to four bytes: byte count, address high,
		// address low and record type.
		String shex = line.substring(1, 1+8);
		byte[] bin=MyUtil.hexToBin(shex);
		if (bin == null){
			return false;
		}
		len = bin[0] & 0xFF;
		// Masking keeps Java's signed bytes from spreading, so bytes 0x80 and 0x10 give 0x8010
		// rather than a negative value.
		pos = ((bin[1] << 8) & 0xFF00)| (bin[2] & 0xFF);
		type = bin[3];
		// Only the data digits are kept; the trailing check byte after them is not part of
		// content.
		content = line.substring(9, 9+len*2);
		return true;
	}
	
	/**
	 * Builds num bytes of 0xFF as 2*num hex digits; a num of zero or less gives an empty string.
	 */
	private String padding(int num){
		String str = "";
		MyUtil.writeLog("padding: num = "+num);
		for(int i = 0; i< num; i++){
			str +="FF"; //N个字节
		}
		return str;
	}
	
	/* 返回负数据错误， 返回0成功 */
	private int ReadHexFile(String filename) {
		// Returns -1 if the file cannot be opened, -3 at the first line that does not parse, and 0
		// otherwise, including when reading stops on an IOException or no end record appears.
		FileReader fr = null;
		try {
			fr = new FileReader(filename);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		if (fr == null){
			return -1;
		}
		BufferedReader br = new BufferedReader(fr);
		if (br == null){
			try {
				fr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return -2;
		}
		String line;
		int index = 0; //片的下标从0开始
		boolean firstLine = true; //是第一行
		int address = 0; //用于计算当前地址
		try {
			while ((line = br.readLine()) != null) {
				// 一行一行读取
				boolean right = AnalyzeOneline(line);
				if (right == false){
					br.close(); //也关闭 fr
					return -3;
				}
				System.out.println(line); /*测试用，正常情况不应该显示 */
				// The record's first two data bytes become the upper 16 bits of the new segment's
				// base, e.g. data 0001 gives 0x00010000; resetting firstLine makes the next data
				// record add its own offset to that base.
				if (type == 0x04){ //出现新片
					segmentNum++;
					index = segmentNum-1 ;
					firstLine = true;
					byte[] bin=MyUtil.hexToBin(content);
					segmentStartAddr[index] = ((bin[0]<<8) & 0xFF00) | (bin[1]&0xFF); //前面两字节才有用
					segmentStartAddr[index] = (segmentStartAddr[index] ) << 16; //后面各补两个字节
					continue;
				}
				if (type == 0x00){
					// Data records seen before any 04 record go into index 0, whose base stays 0.
					if (segmentNum == 0){ //没有扩展地址记录时，数据属于基址为0的第一片
						segmentNum = 1;
					}
					if(firstLine == true){// 片的开始部分，记录开始地址
						segmentStartAddr[index] += pos; 
						segmentContent[index] = content;
						firstLine = false;//首行变非首行
					}else{
						// Fills the gap between the previous record's end and this record's
						// address: a 16-byte record at 0x0000 leaves address at 0x0010, so a next
						// record at 0x0020 first adds 16 FF bytes.
						if (address < pos){ //上一行内容到达此处时，不够此行之需，中间补齐FF
							segmentContent[index] += padding(pos - address);
						}
						segmentContent[index] += content;
					}
					// address is compared only within a segment, since firstLine skips the check
					// on each segment's first record.
					address = pos + len; // 地址在片之间不连续 
					continue;
				}
				// Sorting and cutting happen only here, so a file without an end record still
				// returns 0 but leaves no sections.
				if (type == 0x01){ //结束
					sortSegment();//排序
					doCutSegment();//切割
					break; //关闭文件后返回0
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			br.close();
			fr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	private void printSegmentInfo(){
		if(status != 0){
			MyUtil.writeLog("hex文件错误！");
			return;
		}
		if(segmentNum == 0){
			MyUtil.writeLog("hex文件无数据！");
			return;
		}
		MyUtil.writeLog("segmentNum = "+segmentNum);
		for(int i=0; i< segmentNum;i++){
			MyUtil.writeLog("segmentAddr = "+segmentStartAddr[i]);
			MyUtil.writeLog("segmentLen = "+segmentContent[i].length());
		}
	}
	
	/**
	 * Selection sort over the first segmentNum entries by start address, swapping address and
	 * content together so each pair stays matched.
	 */
	private void sortSegment(){
		// 用了选择排序，从小到大排序
		int bottomPos;		
		String topContentTemp;
		int topAddrTemp;
		for (int i = 0; i < segmentNum; i++) {
			 bottomPos = i; 
			for (int j = i; j < segmentNum; j++) {
				if (segmentStartAddr[bottomPos] > segmentStartAddr[j]){
					bottomPos = j;
				} 
			}  
			if (bottomPos != i){
				//交换值
				topContentTemp = segmentContent[bottomPos]; //交换整行
				topAddrTemp = segmentStartAddr[bottomPos];
				segmentContent[bottomPos] = segmentContent[i];
				segmentStartAddr[bottomPos] = segmentStartAddr[i];
				segmentContent[i] = topContentTemp;
				segmentStartAddr[i] = topAddrTemp;
			}
		}		
	}
	
	/* 片 中间 填写 padding字节 */
	public byte[] ConvertHexToBin(){
		if(status != 0){
			return null;
		}
		if(segmentNum == 0){
			return null;
		}
		String sHexContent = segmentContent[0];
		// pos is the byte address just past the previous segment, since halving the hex length
		// gives bytes: 256 bytes at 0x0000 end at 0x0100, so a segment at 0x0400 is preceded by
		// 768 FF bytes.
		int pos = segmentStartAddr[0] + (segmentContent[0].length()>>1);
		for (int i = 1; i < segmentNum; i++){
			MyUtil.writeLog("pos = "+pos);
			if (pos < segmentStartAddr[i] ){ //上片的结尾部分到达此处不够，需要中间补齐FF
				sHexContent +=padding(segmentStartAddr[i] - pos);
			}
			sHexContent += segmentContent[i];
			pos = segmentStartAddr[i] + (segmentContent[i].length() >> 1);
		}
		MyUtil.writeLog("sHexContent len = "+sHexContent.length());
		return MyUtil.hexToBin(sHexContent);
	}
//---------------------------------------------------切割 的处理--------------------------------------------------------
	
	
	public int getSectionNum(){
		return sectionNum;
	}
	
	/**
	 * Returns the array fields themselves, which stay null until an end record has been processed.
	 */
	public int[] getSectionAddressList(){
		return sectionAddr;
	}
	
	public String[] getSectionContentList(){
		return sectionContent;
	}
	
	/**
	 * Makes two passes over the segments: the first sums each segment's byte length divided by
	 * segmentMaxLen, rounded up, to size the arrays, and the second fills them. For example, a
	 * 2500-byte segment cut at 1024 gives sections of 1024, 1024 and 452 bytes at base, base+1024
	 * and base+2048.
	 */
	private void doCutSegment(){
		int temp_num = 0;
		int num = 0;
		int start = 0;
		int end = 0;
		int len = 0;
		int index = 0;
		int index1 = 0;
		int index2 = 0;
		if (status != 0){
			return;
		}
		if (segmentNum == 0){
			return;
		}
		for (index = 0; index < segmentNum; index++){
			 len = (segmentContent[index].length() >> 1) ; //总字节数
			 temp_num = len / segmentMaxLen ; //整数片数
			 if ((len  % segmentMaxLen) != 0){ //有余数
				 temp_num+=1; //加上零头 
			 }
			 num += temp_num;
		}
		MyUtil.writeLog("doCutSegment: num = "+num);
		sectionNum = num;
		sectionAddr = new int[num];
		sectionContent =  new String[num];
		index2 = 0;
		for (index = 0; index < segmentNum; index++){
			 len = (segmentContent[index].length() >> 1) ; //总字节数
			 temp_num = len / segmentMaxLen ; //整数片数
			 if ((len  % segmentMaxLen) != 0){ //有余数
				 temp_num+=1; //加上零头 
			 }
			 for (index1 = 0; index1 < temp_num; index1++){
				 start = index1 * segmentMaxLen;
				 MyUtil.writeLog("getSegmentInfo: start = "+start);
				 /* 地址 */
				 sectionAddr[index2] = segmentStartAddr[index] + start ;
				 MyUtil.writeLog("getSegmentInfo: addr = "+sectionAddr[index2]);
				 /* 内容 */
				 end = (start + segmentMaxLen) * 2; //字节需*2
				 if (end > segmentContent[index].length()){
				  	end  = segmentContent[index].length() ;
				 }
				 MyUtil.writeLog("getSegmentInfo: end = "+end);
				 sectionContent[index2] = segmentContent[index].substring(start *2, end);
				 index2++;
			 }
		}
	}
		
	/**
	 * Overwrites a fixed file with the given text and returns 0 whether or not the write
	 * succeeded.
	 */
	private static int writeFile(String sHexContent){
		FileWriter fw;
		try {
			fw = new FileWriter("/mnt/sdcard/newHexFile.txt", false);
			fw.write(sHexContent);
			fw.flush();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}	
	
}
