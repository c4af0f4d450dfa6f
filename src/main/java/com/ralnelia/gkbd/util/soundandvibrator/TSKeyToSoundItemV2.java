/*
 * Names one sound segment of a shared file by its key, start offset and byte length; construction
 * throws for an empty key or a length below one.
 */
package com.ralnelia.gkbd.util.soundandvibrator;

class TSKeyToSoundItemV2 {
	// string type
	public String mKey;
	
	public int mOffset;
	public int mDataLen;
	
	
	public TSKeyToSoundItemV2(String key, int offset, int dataLen)  throws Exception {
		if (key == null || key.length() < 1 || dataLen < 1) {
			throw new Exception("TSKeyToSoundItem INVALID PARAM");
		}
		
		mKey = key;
		mOffset = offset;
		mDataLen = dataLen;
	}
}
