/*
 * Splits one byte buffer holding several sub-files into their text contents. getFilesLength must
 * run before parse, because it fills the header length and per-file length fields that parse
 * walks; without it parse returns an empty list.
 */
package lib.linktop.common;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MultiFileUtil {
	private final byte[] mMultiFile;
	private int mHeadLen = 0;
	private int [] mFilesLength;
	
	public static MultiFileUtil build(byte[] multiFile) {
		return new MultiFileUtil(multiFile);
	}
	
	private MultiFileUtil(byte[] multiFile) {
		this.mMultiFile = multiFile;
	}
	
	public int [] getFilesLength()
	{
		if (mMultiFile.length < 3)
			return null;
		//第三个字节表示多少个文件
		final int amountOfFiles = mMultiFile[2] & 0xff;
		// The header is a count byte at index 2, followed by three length bytes per file.
		mHeadLen = 3;
		
		if(amountOfFiles == 0)
			return null;
		// Rejects buffers too short for the whole length table; for example, 2 files need at least
		// 3 + 2 × 3 = 9 bytes.
		if(mMultiFile.length < 3 + amountOfFiles * 3)
			return null;
		
		//每 3个字节表示一个子文件的长度
		mFilesLength = new int[amountOfFiles];
		for(int i = 0; i < amountOfFiles; ++i ) {
			mHeadLen+=3;
			mFilesLength[i] = getFileLength(i);
		}
		return mFilesLength;
	}
	
	private int getFileLength(int i)
	{
		// Big-endian 24-bit length: the bytes 0x00 0x01 0x02 give 256 + 2 = 258.
		int h = (mMultiFile[3 + i*3] & 0xff) << 16;
		int m = (mMultiFile[3 + i*3 +1] & 0xff) << 8;
		int l = mMultiFile[3 + i*3 +2] & 0xff;
		return h+m+l;
	}
	
	public List<String> parse() throws UnsupportedEncodingException
	{
		int lenOffset = 0;
		String json;
		List<String> list = new ArrayList<>();
		if (mFilesLength == null)
			return list;
		for (int fileLen : mFilesLength) {
			
			final int start = mHeadLen + lenOffset;
			// Stops at the first entry that would run past the buffer and returns the entries read
			// so far.
			if (start >= mMultiFile.length || (long) start + fileLen > mMultiFile.length)
				break;
			// Each sub-file starts with one byte giving the length of a name field, then that
			// field, then the content. The declared file length covers all three.
			final int lenOfFileName = mMultiFile[start] & 0xff;
			final int lenOfFileHead = 1+lenOfFileName;
			if (fileLen < lenOfFileHead)
				break;
			final byte[] file = new byte[fileLen - lenOfFileHead];
	
			byte[] md5 = new byte[lenOfFileName];
			//md5
			System.arraycopy(mMultiFile, mHeadLen + lenOffset + 1, md5, 0, md5.length);
			//文件内容
			System.arraycopy(mMultiFile, mHeadLen + lenOffset + lenOfFileHead,file, 0, file.length);
			lenOffset += fileLen;
			
			json = new String(file, "UTF-8");
			// Text before the first '{' is dropped; a string with no '{' is kept whole.
			int index = json.indexOf("{");
			if(index > 0)
				json = json.substring(index);
			
			list.add(json);
		}
		return list;
	}
	
}
