/*
 * Scans MP4-family files, chosen by path ending, box by box to classify them. parseMp4FileTag
 * walks the box list and enters a container box by not skipping its body. It returns 1 when a meta
 * box holds a capture-fps value of 120 or 240, or when the first video track's sample count over
 * its duration gives at least 120 frames per second. parseChunkTrak and parseHtcMetaData leave
 * their results in static fields, and parseMp4FileTag reads them afterwards, so calls share state
 * across files and threads. hasHtssTag runs a shorter walk that looks only for an htss box.
 */
package com.htc.mediamanager.utils;

import com.htc.mediamanager.LOG;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class mp4TagParser {
	
	/**
	 * Shared results of the walk: the movie timescale from mvhd, plus the sample count and track
	 * duration that parseChunkTrak copies in only for a video track. They are static and never
	 * reset, so a value from an earlier file stays until it is overwritten.
	 */
	private static int mvhd_timescale = 0;
	private static int stsz_samplecount = 0;
	private static int tkhd_duration = 0;
	
	/**
	 * Filled by parseHtcMetaData from an htcb box. bitsCheck true means the stored offset was 32
	 * bits wide, false means it was 64 bits wide.
	 */
	private static long  htcMetaData_Offset   = 0;
	private static boolean htcMetaData_bitsCheck = false;
	private static int   htcMetaData_size     = 0;
	
	/* file does not found return -1*/
	public static int parseMp4FileTag(String mp4_filepath) {
		int ret_htc_type = -1; /* 1: high frame rate video  -1: file not found or unknown*/
		// endsWith is case-sensitive, so a path such as "clip.MP4" is not parsed and returns -1.
		if(mp4_filepath.endsWith("mp4") || mp4_filepath.endsWith("3gp") || mp4_filepath.endsWith("m4v") || mp4_filepath.endsWith("3g2")){
			FileInputStream inputStream = null ;
			try {
				inputStream = new FileInputStream(mp4_filepath);
				FileChannel fc = inputStream.getChannel();
				long fc_ptr = 0;
				boolean isfoundVideoTrak = false;
				
				while(true) {
					try {
						// A box starts with a big-endian 4-byte size that covers the whole box,
						// header included, then a 4-byte type. The size is a signed int, so a size
						// of 2^31 or more comes back negative and is caught by the < 8 check.
						long chunk_size  = readInt( fc, fc_ptr );
						int chunk_type = readInt( fc, fc_ptr + 4 );
						int skip_byte = 8; /* size+type */
						fc_ptr += 8;
						
						// Size 1 means a 64-bit size follows the type, which makes the header 16
						// bytes. skip_byte tracks the header length, so chunk_size - skip_byte is
						// always the body length.
						if (chunk_size == 1) {
							chunk_size = readLong( fc, fc_ptr );// 64 bits version-- 64 bits size
							if (chunk_size < 16) {
								//invalid chunk size less than 16 bytes
								LOG.E("mp4TagParser", "valid chunk size < 16 bytes");
								break;
							}
							skip_byte += 8; /* 64bits(8bytes) size */
							fc_ptr += 8;
						} else if(chunk_size < 8){
							LOG.E("mp4TagParser", "valid chunk size < 8 bytes");
							break;
						}
						
						// moov and udta are containers, walk into their children
						if( chunk_type == 0x6d6f6f76 ||  chunk_type == 0x75647461)
						{
							// Because the body is not skipped, the next iteration reads the
							// container's first child.
							continue;
						}
						else if (chunk_type == 0x68746362) /* htcb */
						{
							parseHtcMetaData(fc, fc_ptr);
							fc_ptr += (chunk_size - skip_byte);
						}
						else if( chunk_type == 0x6D657461 )//meta
						{		
							// Only the body length is passed, so parseMetaKeys scans from just
							// after the header to the end of the box.
							boolean isfoundHTC = parseMetaKeys(fc, fc_ptr , chunk_size - skip_byte  );
							if(isfoundHTC) {
								ret_htc_type = 1;
								break;
							} else {
								fc_ptr += (chunk_size - skip_byte);
							}
						}
						/* Header */
						else if( chunk_type == 0x6D766864 )// mvhd  read the timescale
						{
							//version+flags, creation and modification time precede the timescale
							mvhd_timescale = readInt( fc, fc_ptr + 12 );
							fc_ptr += (chunk_size - skip_byte);
						}			
						/* Track (trak) -- there can be mutiple trak so we cant just read the first chunk */
						else if( chunk_type == 0x7472616b )//trak start
						{			
							if( !isfoundVideoTrak) {
								// Only the first track whose media header marks it as video is
								// measured. Later trak boxes are skipped whole.
								isfoundVideoTrak = parseChunkTrak( fc, fc_ptr, chunk_size);
								if(isfoundVideoTrak) {
									if(mvhd_timescale == 0 || tkhd_duration == 0 || stsz_samplecount == 0) {   /*sample count */
										// error in frame rate calculation
										LOG.W("mp4TagParser", "error: scount="+stsz_samplecount+", dur="+tkhd_duration+", scale="+mvhd_timescale);
									} else {
										// Frames per second = samples / (duration / timescale).
										// For example, 1200 samples with duration 5000 at
										// timescale 1000 gives 1200 / 5 = 240, which meets the 120
										// threshold.
										double rate = stsz_samplecount / ((double)tkhd_duration / mvhd_timescale );
										int frame_rate = Math.round((float)rate);
										if(frame_rate >= 120) {
											ret_htc_type = 1;
											break;
										}
									}
								}
							}								
							fc_ptr += (chunk_size - skip_byte);
						}
						else if( chunk_type == 0x5F687463 /* _htc */ ||
								chunk_type == 0x64746168 /* dtah */ ) {
							// containers, walk into their children
							continue;
						}
						//not match chunk_type
						else
						fc_ptr += (chunk_size - skip_byte);
		                continue;
					} catch (IOException e){
						break;
					}
					catch (Exception e){
						e.printStackTrace();
						break;
					}
				}	
			} catch (FileNotFoundException e) {
				LOG.D("mp4TagParser", "File not found: " + mp4_filepath);
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LOG.D("mp4TagParser", e.toString());
					} catch (Exception e){
						e.printStackTrace();
					}		
				}
			}
		}
		return ret_htc_type;
	}
	
	private static boolean parseMetaKeys(FileChannel fc , long offset , long chunk_size) throws IOException {		
		// end_ptr is one past the meta body, because chunk_size here is the body length and not
		// the box size.
		long end_ptr = offset + chunk_size;
		boolean found_HTC_Metadata = false;
		int captureFPS_key_index = -1;
		
		
		try {
			long temp = readInt( fc, offset );
		
			// A zero first word is taken as the full-box version and flags and skipped. Otherwise
			// the first child box is assumed to start right away.
			if( temp == 0) {
				//1 byte of version and 3 bytes of flags
				offset+=4;
			}
			
			while (offset < end_ptr) {			
				long size = readInt( fc, offset );
				int type = readInt( fc, offset + 4 );
				
				// because of typecasting we can go negative in case of bad data
				// we will start hitting 0 len entries which is bad 
				if( size <= 0 )
					break;
				
				if (type == 0x6b657973) {// keys
					long readOffset = offset + 8;//sz(4)+type(4)
					int version_flags = readInt( fc, readOffset );
					if(version_flags == 0) {
						readOffset += 4;
						int count = readInt( fc, readOffset );
						readOffset += 4;
						long keysEnd = offset + size;
						// Entries are read until count is reached or the keys box ends. The bounds
						// check below keeps a corrupt entry size from running past the box.
						for(int i = 0 ; i < count && readOffset < keysEnd; ++i){
							int KeySize = readInt( fc, readOffset);
							// each key entry holds at least size(4)+namespace(4) and stays inside keys
							if(KeySize < 8 || KeySize > keysEnd - readOffset) {
								break;
							}
							// Only 31-byte entries are compared: 8 bytes of size and namespace
							// plus the 23 characters of com.android.capture.fps.
							if(KeySize == 0x1f) {//31
								int KeyType = readInt( fc, readOffset + 4);
								if(KeyType == 0x6d647461 /* mdta */) {
									byte str[] = read(fc, readOffset + 8, KeySize-8);
									if(str[0] != 0x63 || str[1] != 0x6F || /* c o*/
									   str[2] != 0x6D || str[3] != 0x2E || /* m . */
									   str[4] != 0x61 || str[5] != 0x6E || /* a n*/
									   str[6] != 0x64 || str[7] != 0x72 || /* d r */
									   str[8] != 0x6F || str[9] != 0x69 || /* o i */
									   str[10] != 0x64 || str[11] != 0x2E || /* d . */
									   str[12] != 0x63 || str[13] != 0x61 || /* c a */
									   str[14] != 0x70 || str[15] != 0x74 || /* p t */
									   str[16] != 0x75 || str[17] != 0x72 || /* u r */
									   str[18] != 0x65 || str[19] != 0x2E || /* e . */
									   str[20] != 0x66 || str[21] != 0x70 || /* f p */
									   str[22] != 0x73 ) {
										//do nothing, not capture fps
									} else {
										// ilst items refer to keys by 1-based index, so entry i,
										// counted from 0, is matched as i + 1.
										captureFPS_key_index = i + 1;
									}
								}								
							}
							readOffset += KeySize;
						}
						
						//if capture fps key not find
						if(captureFPS_key_index < 0) {
							// A keys box without the fps key settles the answer early as false.
							return false;
						}
					}
				} else if(type == 0x6c697374 /* ilst */) {
					long readOffset = offset + 8; //move to entrylist  size+type
					long entryEnd = offset + size;
					
					// Each ilst item holds its size and its key index, then a data box whose size,
					// type and type code sit at +8, +12 and +16 from the item start.
					while (readOffset < entryEnd) {
						int listItemSize = readInt( fc, readOffset);
						int keyIndex = readInt( fc, readOffset + 4); //offset = size(4)
						int dataType = readInt( fc, readOffset + 12);
						//check key_index is the capture fps key and the atom is data
						if(keyIndex == captureFPS_key_index && dataType == 0x64617461 /* data */) {
							int dType = readInt(fc, readOffset+16);
							// The value for type code 0x17 is read as a 4-byte big-endian float.
							// It sits at +24, after the data header and 4 more bytes.
							if(dType == 0x00000017) {
								byte[] fpsBytes = read(fc, readOffset + 24, 4);
								float capture_fps = ByteBuffer.wrap(fpsBytes).getFloat();
								// The cast truncates toward zero, so 239.9 becomes 239 and does
								// not count. Only a whole part of exactly 120 or 240 returns true.
								int cap_fps = (int) capture_fps;
								if(cap_fps == 120 || cap_fps == 240) {
									return true;
								}
							}
						}
						if (listItemSize <= 0)
							break;
						readOffset += listItemSize;
					}
				} 
				offset += size;
			}
		} catch (IOException e) {
			LOG.D("mp4TagParser", "meta read file error");
		} catch (Exception e){
			e.printStackTrace();
		}
		
		
		
		// Every path that reaches here returns false. True comes only from the early return inside
		// the ilst branch.
		return found_HTC_Metadata;
	}
	
	
	
	//Reads the htcb table: version, bits check, offset and size
	private static boolean parseHtcMetaData(FileChannel fc , long offset) throws IOException {	
		boolean found = false;
		// offset is the start of the htcb body: version at +0, bits check at +4, then the stored
		// offset and size.
		int version = readInt( fc, offset );
		if(version != 1) {
			LOG.D("mp4TagParser", "Wrong HTC Table version " + version + ", skip parsing");
			found = false;
		} else {
			int bitsCheck = readInt( fc, offset + 4 );
			if (bitsCheck == 1) {
				found = true;
			}
			htcMetaData_bitsCheck = found;
			
			if(htcMetaData_bitsCheck) {
				// With bitsCheck 1 the offset is 32 bits at +8 and the size is at +12. Otherwise
				// the offset is 64 bits at +8, which pushes the size to +16.
				htcMetaData_Offset   = readInt(fc, offset + 8 );
				htcMetaData_size     = readInt( fc,  offset + 12 );
			} else {
				htcMetaData_Offset   = readLong(fc, offset + 8);
				htcMetaData_size     = readInt( fc,  offset + 16 );
			}
			found = true;
		}
		return found;
	}

	private static boolean parseChunkTrak(FileChannel fc , long offset , long trak_size) {
		//find tkhd and mdia	
		final int TKHD_OFFSET_DURATION = 20;//bytes 20 to 23
		final int STSZ_OFFSET_SAMPLE = 8;//bytes 8 to 11 or STSZ not STSC
		// offset is 8 bytes past the trak start, so subtracting 8 and adding the full box size
		// gives its end. For example, a trak at 100 of size 500 gives offset 108 and end 600.
		long end_ptr = offset - 8 + trak_size; 
		int tkhd_duration_tmp = 0;
		boolean isVideoFile = false;
		
		try {
			long fc_ptr = offset;

			while(fc_ptr < end_ptr) {

				long chunk_size = readInt(fc, fc_ptr);
				int chunk_type = readInt(fc, fc_ptr + 4);
				int skip_byte = 8;
				fc_ptr += 8;

				if (chunk_size == 1) {
					chunk_size = readLong(fc, fc_ptr);// 64 bits version-- 64 bits size
					if (chunk_size < 16) {
						// invalid chunk size less than 16 bytes
						LOG.E("mp4TagParser", "valid chunk size < 16 bytes");
						return isVideoFile;
					}
					skip_byte += 8;// 64bits(8bytes)
					fc_ptr += 8;
				} else if (chunk_size < 8) {
					LOG.E("mp4TagParser", "valid chunk size < 8 bytes");
					return isVideoFile;
				}
				
				// The duration is held in a local until stsz confirms a video track, because tkhd
				// comes before the media header that says whether the track is video.
				if(chunk_type == 0x746b6864) { //tkhd
					tkhd_duration_tmp = readInt( fc, fc_ptr + TKHD_OFFSET_DURATION );
					fc_ptr += (chunk_size - skip_byte);
				} else if(chunk_type == 0x6d646961 /* mdia */ || chunk_type == 0x6d696e66 /* minf */ ||
						chunk_type == 0x7374626c /* stbl */) {
					// containers, walk into their children
				} else if(chunk_type == 0x766d6864) { //vmhd video media header
					isVideoFile = true;
					fc_ptr += (chunk_size - skip_byte);
				} else if(chunk_type == 0x736d6864) { //smhd sound media header
					// A sound media header marks the track as audio, so the walk stops and returns
					// false.
					break;
				} else if (chunk_type == 0x7374737a /* stsz sample size */) {
					int stsz_sample_count = readInt(fc, fc_ptr + STSZ_OFFSET_SAMPLE);
					if (!isVideoFile) {
						continue;
					}
					// The count and duration are published together only for a video track, so
					// both frame-rate inputs come from the same track. Nothing after this is
					// needed, so the walk ends.
					stsz_samplecount = stsz_sample_count;
					tkhd_duration = tkhd_duration_tmp;
					break;
				} else {
					fc_ptr += (chunk_size - skip_byte);
				}
			}
		}catch(IOException e){
			LOG.D("mp4TagParser", "read file error while parse trak");
		}catch(Exception e){
			e.printStackTrace();
		}		
		
		return isVideoFile;
	}
	
	private static int readInt( FileChannel fc, long offset ) throws IOException
	{
		byte[] bytes = read(fc, offset, 4);
		// ByteBuffer defaults to big-endian, which matches the MP4 field order.
		return ByteBuffer.wrap(bytes).getInt();
	}
	
	private static long readLong( FileChannel fc, long offset ) throws IOException
	{
		byte[] bytes = read(fc, offset, 8);
		return ByteBuffer.wrap(bytes).getLong();
	}
	
	private static byte[] read(FileChannel fc, long offset, int length) throws IOException
	{
		// A positional read leaves the channel's own position unchanged. A short read, including
		// one at end of file, becomes an IOException, and the walks treat that as the end of data.
		ByteBuffer data = ByteBuffer.allocate(length);
		if (fc.read(data, offset) < length)
			throw new IOException("ERROR I/O");
		return data.array();
	}
	
	public static boolean hasHtssTag(String mp4FilePath) {
		boolean found = false;

		if (mp4FilePath.endsWith("mp4") || mp4FilePath.endsWith("3gp") || mp4FilePath.endsWith("m4v") || mp4FilePath.endsWith("3g2")) {
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(mp4FilePath);
				FileChannel fc = inputStream.getChannel();
				long fc_ptr = 0;
				// Only the top level and the inside of moov are searched, because moov is the only
				// container entered. The first htss box found returns true.
				while (true) {
					try {
						long chunk_size = readInt(fc, fc_ptr);
						int chunk_type = readInt(fc, fc_ptr + 4);
						int skip_byte = 8;
						LOG.D("mp4TagParser", String.format("type=%08x, size=%d",
								chunk_type, chunk_size));
						fc_ptr += 8;

						if (chunk_size == 1) {
							chunk_size = readLong(fc, fc_ptr);// 64 bits version-- 64 bits size
							if (chunk_size < 16) {
								// invalid chunk size less than 16 bytes
								LOG.E("mp4TagParser", "valid chunk size < 16 bytes");
								break;
							}
							LOG.D("mp4TagParser", "chunk size=" + chunk_size);
							skip_byte += 8;// 64bits(8bytes)
							fc_ptr += 8;
						} else if (chunk_size < 8) {
							LOG.E("mp4TagParser", "valid chunk size < 8 bytes");
							break;
						}
						
						if (chunk_type == 0x6d6f6f76/* moov */) {
							LOG.D("mp4TagParser", "Found moov.");
							continue;
						}
						else if (chunk_type == 0x68747373/* htss */) {
							LOG.D("mp4TagParser", "Found htss.");
							found = true;
							break;
						} else {
							fc_ptr += (chunk_size - skip_byte);
						}
					}catch (IOException e){
						LOG.D("mp4TagParser", "read file error");
						break;
					}catch (Exception e){
						e.printStackTrace();
						break;
					}
				}
			} catch (FileNotFoundException e) {
				LOG.D("mp4TagParser", "file not found: " + mp4FilePath);
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return found;
	}
}
