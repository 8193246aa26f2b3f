/*
 * Inspects a JPEG file without decoding the image and returns a bit mask of the markers found in
 * it. parseJpgFileTag walks the segments after the SOI marker. An APP1 Exif block is copied into
 * the shared mEXIFdata buffer and handed to parseExifEntries, which follows directory links
 * recursively and passes MakerNote, UserComment and XPComment values to processHTCMakerNote and
 * parseComment. An APP1 block that starts with the http prefix is checked for the panorama
 * namespace. parseComment and processHTCMakerNoteDir record what they find in the static
 * mHtcComments and mDualcam fields; parseJpgFileTag resets these at the start of each call and
 * reads them afterwards to decide whether to check the file's last eight bytes for a trailer
 * signature.
 */
package com.htc.mediamanager.utils;

import com.htc.mediamanager.LOG;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class jpgTagParser {
	/**
	 * Byte size of each TIFF value type, indexed by format code 1 to 12; index 0 is padding so the
	 * code can be used directly, e.g. format 5 (rational) gives 8 bytes.
	 */
	private static final int[] BytesPerFormat = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8 };
	/**
	 * Set once a UserComment or XPComment carrying the hTC_3D marker is found; later comments are
	 * then skipped, and the trailer check looks for the htc/twtp signature.
	 */
	private static boolean mHtcComments;
	/**
	 * Last value of MakerNote tag 1 seen during the current parse; 300 makes the trailer check
	 * look for the UFCS signature.
	 */
	private static int mDualcam = 0;
	/**
	 * Six bytes; shorter comments cannot hold the marker and are not scanned.
	 */
	private static final int mHtcCommentSize = "hTC_3D".length();
	/**
	 * Reused for every call; 65535 covers any segment, since a JPEG segment length is an unsigned
	 * 16-bit value that also counts its own two bytes.
	 */
	private static byte[] mEXIFdata = new byte[65535];
	private static String mFilePath = null;

	/**
	 * Returns 0 for a missing or non-JPEG file, otherwise the OR of every flag set by the Exif,
	 * panorama and trailer checks. Any IOException while reading is logged, and the flags gathered
	 * so far are kept.
	 */
	public static int parseJpgFileTag(String jpg_filepath) {
		int ret_htc_type = 0;
		InputStream fis = null;
		CountedDataInputStream cdi = null;

		try {
			fis = new FileInputStream(jpg_filepath);
			cdi = new CountedDataInputStream(fis);
			short maker;
			int maker_length;
			// Reset per call so that flags from a previous file cannot leak into this result.
			mFilePath = jpg_filepath;
			mHtcComments = false;
			mDualcam = 0;
			try {
				// SOI marker
				if (cdi.readShort() != (short) 0xffd8) {
					LOG.W("jpgTagParser", "Invalid JPEG format, path=" + mFilePath);
					// The finally block still closes both streams on this early return.
					return 0;
				}
				for (maker = cdi.readShort(); maker >= (short) 0xffe0 && maker < 0xfff0; maker = cdi
						.readShort()) {
					// The length field counts its own two bytes, so a field of 100 leaves 98 bytes
					// of payload.
					maker_length = cdi.readUnsignedShort() - 2;
					// APP1 segment
					if (maker == (short) 0xffe1 && maker_length >= 8) {
						// The first six payload bytes hold the block identifier: the Exif tag
						// followed by two zero bytes, or the http prefix followed by ":/".
						int fmt = cdi.readInt();
						short tail = cdi.readShort();
						maker_length -= 6;

						if ((fmt == 0x45786966) && (tail == 0)) {
							// The TIFF header selects the byte order for every multi-byte read
							// that follows, including exif_offset on the next lines.
							int exif_endian = cdi.readShort();
							int exif_endian_tail = cdi.readShort();
							boolean BigEndian = false;
							if ((exif_endian == 0x4949) && (exif_endian_tail == 0x2a00)) {
								cdi.setByteOrder(ByteOrder.LITTLE_ENDIAN); // intel
							} else if ((exif_endian == 0x4d4d) && (exif_endian_tail == 0x002a)) {
								cdi.setByteOrder(ByteOrder.BIG_ENDIAN); // motorola
								BigEndian = true;
							} else {
								LOG.W("jpgTagParser", "Invalid Exif byte order format, path=" + mFilePath);
								// Each break ends the whole segment walk, not just this segment;
								// the trailer check below still runs.
								break;
							}

							// The offset of the first directory counts from the start of the TIFF
							// header. The header's 8 bytes are consumed before the copy, so
							// exif_offset 8 becomes index 0 of mEXIFdata.
							int exif_offset = cdi.readInt();
							if ((exif_offset < 8) || (exif_offset > 16)) {
								LOG.W("jpgTagParser", "FID offset error =" + exif_offset + ", path=" + mFilePath);
								break;
							}
							// Example: a payload of 98 loses 6 identifier bytes and 8 header
							// bytes, so 84 bytes are copied.
							maker_length -= 8;
							if (maker_length < 0) {
								LOG.W("jpgTagParser", "Exif size error, path=" + mFilePath);
								break;
							}

							if (cdi.read(mEXIFdata, 0, maker_length) != maker_length) {
								LOG.W("jpgTagParser", "Exif read error, path=" + mFilePath);
								break;
							}
							ret_htc_type |= parseExifEntries(mEXIFdata, exif_offset - 8, maker_length, BigEndian, 0);
							// JPEG marker and length fields are always big-endian; without this
							// reset, an Intel-order Exif block would make the next segment header
							// read byte-swapped.
							cdi.setByteOrder(ByteOrder.BIG_ENDIAN);
							// The payload is fully consumed, so the skip below must not run.
							maker_length = 0;
						} else if ((fmt == 0x68747470) && (tail == 0x3A2F)) {
							// readString consumes the rest of the payload; "http:/" restores the
							// six identifier bytes already read.
							String httparray = "http:/" + cdi.readString(maker_length);
							maker_length = 0;
							if (httparray.contains("http://ns.google.com/photos/1.0/panorama/")){
								// panorama
								ret_htc_type |= 0x8;
							}
						}
					}
					// A short skip means the file ended inside the segment.
					if ((maker_length > 0) && (maker_length != cdi.skip(maker_length))) {
						LOG.W("jpgTagParser", "Invalid JPEG format. path=" + mFilePath);
						break;
					}

				}

				// check the last 8 bytes of the file for a trailer signature
				if (mHtcComments || mDualcam == 300) {
					// Bytes left after the segment walk; skipping all but 8 positions the reads on
					// the file's last eight bytes.
					int file_size = cdi.available();
					if (file_size > 8) {
						byte temp_data[] = new byte[8];
						cdi.skip(file_size - 8);
						for (int i = 0; i < 8; i++) {
							temp_data[i] = (byte) cdi.read();
						}
						if ((mHtcComments) && (temp_data[0] == 'h') && (temp_data[1] == 't') && (temp_data[2] == 'c')
								&& (temp_data[3] == 0) && (temp_data[4] == 't') && (temp_data[5] == 'w')
								&& (temp_data[6] == 't') && (temp_data[7] == 'p')) {
							ret_htc_type |= 0x40;
						}
						if ((mDualcam == 300) && (temp_data[4] == 'U') && (temp_data[5] == 'F') && (temp_data[6] == 'C')
								&& (temp_data[7] == 'S')) {
							ret_htc_type |= 0x80;
						}
					}
				}
			} catch (IOException e) {
				LOG.W("jpgTagParser", "read jpg file error, path=" + mFilePath);
				e.printStackTrace();
			}
		} catch (FileNotFoundException fnf) {
			LOG.W("jpgTagParser", fnf.toString());
			ret_htc_type = 0;
		} finally {
			closedInputStream(cdi);
			closedInputStream(fis);
		}
		return ret_htc_type;
	}

	/**
	 * Parses one Exif directory at curentPtr (already rebased by -8) and returns the OR of the
	 * flags from its entries, the directories it links to, and the directory that follows it.
	 * level counts link depth; a chain of links deeper than 30 stops with 0, so directories that
	 * point back at each other cannot recurse forever.
	 */
	private static int parseExifEntries(byte[] exifEnteriesArray, int curentPtr, int arraySize, boolean isBigEndian,
			int level) {
		int new_htc_type = 0;
		int i, Tag, Format, numEntries, offset;
		if (level + 1 > 30) {
			LOG.W("jpgTagParser", "Recursive level too big, path=" + mFilePath);
			return 0;
		}

		if (isBigEndian) {
			numEntries = ((exifEnteriesArray[curentPtr] & 0xff) << 8) + (exifEnteriesArray[curentPtr + 1] & 0xff);
		} else {
			numEntries = (exifEnteriesArray[curentPtr] & 0xff) + ((exifEnteriesArray[curentPtr + 1] & 0xff) << 8);
		}
		if (numEntries <= 0) {
			LOG.W("jpgTagParser", "error num of enteris=" + numEntries + ", path=" + mFilePath);
			return 0;
		}

		// A directory is a 2-byte count followed by 12-byte entries (tag 2, format 2, components
		// 4, value or offset 4); 3 entries take 2 + 36 = 38 bytes.
		int total_entries_size = 2 + (12 * numEntries);
		if (curentPtr + total_entries_size > arraySize) {
			LOG.W("jpgTagParser", "Exif size error, curPtr=" + curentPtr + ", numEntries=" + numEntries + ", path="
					+ mFilePath);
			return 0;
		}

		int ptr = curentPtr + 2;
		for (i = 0; i < numEntries; i++) {
			if (isBigEndian) {
				// Casting to short lets the tag compare equal to the (short) case constants below.
				Tag = (short) (((exifEnteriesArray[ptr] & 0xff) << 8) + (exifEnteriesArray[ptr + 1] & 0xff));
			} else {
				Tag = (short) ((exifEnteriesArray[ptr] & 0xff) + ((exifEnteriesArray[ptr + 1] & 0xff) << 8));
			}
			// only MakerNote, UserComment, XPComment and the Exif / Interop directory links are of interest
			if (Tag != (short) 0x927c && Tag != (short) 0x9286
					&& Tag != (short) 0x9c9c && Tag != (short) 0x8769
					&& Tag != (short) 0xa005) {
				ptr += 12;
				continue;
			}

			if (isBigEndian) {
				Format = ((exifEnteriesArray[ptr + 2] & 0xff) << 8) + (exifEnteriesArray[ptr + 3] & 0xff);
			} else {
				Format = (exifEnteriesArray[ptr + 2] & 0xff) + ((exifEnteriesArray[ptr + 3] & 0xff) << 8);
			}
			// Format codes above 12 would index past BytesPerFormat.
			if ((Format - 1) >= 12) {
				ptr += 12;
				continue;
			}

			int Components = 0;
			if (isBigEndian) {
				Components = ((exifEnteriesArray[ptr + 4] & 0xff) << 24)
						+ ((exifEnteriesArray[ptr + 5] & 0xff) << 16) + ((exifEnteriesArray[ptr + 6] & 0xff) << 8)
						+ (exifEnteriesArray[ptr + 7] & 0xff);
			} else {
				Components = (exifEnteriesArray[ptr + 4] & 0xff) + ((exifEnteriesArray[ptr + 5] & 0xff) << 8)
						+ ((exifEnteriesArray[ptr + 6] & 0xff) << 16) + ((exifEnteriesArray[ptr + 7] & 0xff) << 24);
			}
			if (Components > 65536) {
				ptr += 12;
				continue;
			}

			if (isBigEndian) {
				offset = ((exifEnteriesArray[ptr + 8] & 0xff) << 24) + ((exifEnteriesArray[ptr + 9] & 0xff) << 16)
						+ ((exifEnteriesArray[ptr + 10] & 0xff) << 8) + (exifEnteriesArray[ptr + 11] & 0xff);
			} else {
				offset = (exifEnteriesArray[ptr + 8] & 0xff) + ((exifEnteriesArray[ptr + 9] & 0xff) << 8)
						+ ((exifEnteriesArray[ptr + 10] & 0xff) << 16) + ((exifEnteriesArray[ptr + 11] & 0xff) << 24);
			}
			ptr += 12;
			switch (Tag) {
			case (short) 0x927c: // MakerNote
				// The value size in bytes is the type size times the count, e.g. 100 components of
				// format 7 give 100 bytes.
				new_htc_type |= processHTCMakerNote(exifEnteriesArray, arraySize, offset - 8,
						BytesPerFormat[Format] * Components);
				break;

			case (short) 0x8769: // Exif directory link
			case (short) 0xa005: // Interop directory link
				// Offsets count from the TIFF header, while the buffer starts 8 bytes later.
				if (offset < 8 || offset - 8 > arraySize) {
					LOG.W("jpgTagParser", "Illegal exif or interop offset directory link");
				} else {
					new_htc_type |= parseExifEntries(exifEnteriesArray, offset - 8, arraySize, isBigEndian, level + 1);
				}
				break;
			case (short) 0x9286: // UserComment
				// Only the first comment that matches is used; once one matches, later UserComment
				// and XPComment entries are ignored.
				if (mHtcComments) {
					LOG.D("jpgTagParser", "skip this comment");
				} else {
					int binary_count = Components * BytesPerFormat[Format];
					if (binary_count < mHtcCommentSize) {
						LOG.D("jpgTagParser", "skip comment len < " + mHtcCommentSize);
					} else {
						mHtcComments = parseComment(exifEnteriesArray, arraySize, offset - 8, binary_count, true);
					}
				}
				break;
			case (short) 0x9c9c: // XPComment
				if (mHtcComments) {
					LOG.D("jpgTagParser", "skip this comment");
				} else {
					int binary_count = Components * BytesPerFormat[Format];
					if (binary_count < mHtcCommentSize) {
						LOG.D("jpgTagParser", "skip comment len < " + mHtcCommentSize);
					} else {
						mHtcComments = parseComment(exifEnteriesArray, arraySize, offset - 8, binary_count, false);
					}
				}
				break;
			default:
				break;
			}
		}
		// The directory is followed by a link to the next directory; it is read only when those
		// bytes lie inside the copied data.
		if (curentPtr + total_entries_size + 4 <= arraySize) {
			if (isBigEndian) {
				offset = ((exifEnteriesArray[curentPtr + total_entries_size] & 0xff) << 8)
						+ (exifEnteriesArray[curentPtr + total_entries_size + 1] & 0xff);
			} else {
				offset = (exifEnteriesArray[curentPtr + total_entries_size] & 0xff)
						+ ((exifEnteriesArray[curentPtr + total_entries_size + 1] & 0xff) << 8);
			}

			// Only a link past the TIFF header and inside the buffer is followed.
			if ((offset > 8) && (offset - 8 < arraySize)) {
				new_htc_type |= parseExifEntries(exifEnteriesArray, offset - 8, arraySize, isBigEndian, level + 1);
			}
		}
		return new_htc_type;
	}

	/**
	 * Returns true when the comment begins with hTC_3D. UserComment calls pass skipASCII true: a
	 * value that starts with the ASCII character-code prefix has its zero padding skipped before
	 * the match.
	 */
	private static boolean parseComment(byte[] arrays, int arraySize, int offset, int count, boolean skipASCII) {
		boolean ret = false;
		// offset is already rebased by -8, so a negative value points into the TIFF header.
		if (offset < 0 || offset + count > arraySize) {
			LOG.W("jpgTagParser", "Comments size error");
			return false;
		}

		if (skipASCII && (arrays[offset] == 'A') && (arrays[offset + 1] == 'S') && (arrays[offset + 2] == 'C')
				&& (arrays[offset + 3] == 'I') && (arrays[offset + 4] == 'I')) {
			int temp = offset + 5;
			while (arrays[temp] == 0 && temp < (offset + count)) {
				temp++;
			}
			if ((arrays[temp] == 'h') && (arrays[temp + 1] == 'T') && (arrays[temp + 2] == 'C')
					&& (arrays[temp + 3] == '_') && (arrays[temp + 4] == '3') && (arrays[temp + 5] == 'D')) {
				ret = true;
			}
		} else if ((arrays[offset] == 'h') && (arrays[offset + 1] == 'T') && (arrays[offset + 2] == 'C')
				&& (arrays[offset + 3] == '_') && (arrays[offset + 4] == '3') && (arrays[offset + 5] == 'D')) {
			ret = true;
		}

		return ret;
	}

	/**
	 * A MakerNote is recognised by one of two prefixes: "htc" with its byte-order letter at
	 * offset+3 and data at offset+4, or "cameraid_" with the letter at offset+9 and data at
	 * offset+10. Anything else yields 0. Sizes of 11 bytes or less are rejected before any prefix
	 * byte is read.
	 */
	private static int processHTCMakerNote(byte[] arrays, int array_size, int offset, int makernote_size) {
		int rtn = 0;
		boolean isBigEdian = false;
		if (makernote_size <= 11 || offset < 0 || offset + makernote_size > array_size) {
			return rtn;
		}
		int data_offset = 0;
		byte byte_MM_or_II;
		if ((arrays[offset + 0] == 'h') && (arrays[offset + 1] == 't') && (arrays[offset + 2] == 'c')) {
			byte_MM_or_II = arrays[offset + 3];
			data_offset = offset + 4;
		} else if ((arrays[offset + 0] == 'c') && (arrays[offset + 1] == 'a') && (arrays[offset + 2] == 'm')
				&& (arrays[offset + 3] == 'e') && (arrays[offset + 4] == 'r') && (arrays[offset + 5] == 'a')
				&& (arrays[offset + 6] == 'i') && (arrays[offset + 7] == 'd') && (arrays[offset + 8] == '_')) {

			byte_MM_or_II = arrays[offset + 9];
			data_offset = offset + 10;
		} else {
			return rtn;
		}

		// 'I' means little-endian and 'M' big-endian, as in the TIFF header; this order applies
		// only to the MakerNote directory.
		if (byte_MM_or_II == 'I') {
			// little endian
		} else if (byte_MM_or_II == 'M') {
			isBigEdian = true;
		} else {
			LOG.W("jpgTagParser", "MakerNote wrong endian");
			return rtn;
		}

		rtn = processHTCMakerNoteDir(arrays, data_offset, makernote_size + 8, isBigEdian);
		return rtn;
	}

	/**
	 * Reads a MakerNote directory with 32-bit tag and format fields. A 16-byte leading entry must
	 * have tag 0, and the value at offset+12 gives the entry count. Each following entry has its
	 * components at +8 and its value at +12. Flags from tags 1, 10 and 16 are ORed into the
	 * result, and tag 7 feeds the dual-camera bits added after the loop.
	 */
	private static int processHTCMakerNoteDir(byte[] arrays, int offset, int size, boolean isBigEndian) {
		int rtn = 0;
		int NumDirEntries = 0;
		int Tag, Format;
		int duolensexflag = 0;
		boolean isDualCam = false;
		if (!inBounds(arrays, offset, 16)) {
			return rtn;
		}
		// leading entry: TAG_NUM (must be 0) and its format, followed by the entry count
		if (isBigEndian) {
			Tag = ((arrays[offset] & 0xff) << 24) + ((arrays[offset + 1] & 0xff) << 16)
					+ ((arrays[offset + 2] & 0xff) << 8) + (arrays[offset + 3] & 0xff);
			Format = ((arrays[offset + 4] & 0xff) << 24) + ((arrays[offset + 5] & 0xff) << 16)
					+ ((arrays[offset + 6] & 0xff) << 8) + (arrays[offset + 7] & 0xff);
		} else {
			Tag = (arrays[offset] & 0xff) + ((arrays[offset + 1] & 0xff) << 8) + ((arrays[offset + 2] & 0xff) << 16)
					+ ((arrays[offset + 3] & 0xff) << 24);
			Format = (arrays[offset + 4] & 0xff) + ((arrays[offset + 5] & 0xff) << 8)
					+ ((arrays[offset + 6] & 0xff) << 16) + ((arrays[offset + 7] & 0xff) << 24);
		}

		if ((Format - 1) >= 12) {
			LOG.W("jpgTagParser", String.format("exif Illegal number format %d for tag %08x", Format, Tag));
			return rtn;
		}

		if (Tag != 0) {
			LOG.W("jpgTagParser", String.format("Tag %04x is not htc makernote TAG_NUM (%04x)", Tag, 0));
			return rtn;
		}

		// A negative format passes the check at 342, so it is given length 0 here instead of being
		// used as an index.
		if (!inBounds(arrays, offset + 12, Format < 0 ? 0 : BytesPerFormat[Format])) {
			return rtn;
		}

		NumDirEntries = (int) GetValueByFormat(arrays, offset + 12, Format, isBigEndian);

		int de;
		int ptr = offset + 16;
		// Runs for NumDirEntries entries; a count of 0 leaves the loop empty.
		for (de = 1; de < NumDirEntries + 1; de++) {
			if (!inBounds(arrays, ptr, 12)) {
				LOG.W("jpgTagParser", "MakerNote entry out of range, path=" + mFilePath);
				return rtn;
			}
			Tag = (int) GetValueByFormat(arrays, ptr, 4, isBigEndian);
			Format = (int) GetValueByFormat(arrays, ptr + 4, 4, isBigEndian);
			if (Format < 0 || (Format - 1) >= 12) {
				LOG.W("jpgTagParser", String.format("exif Illegal number format %d for tag %04x", Format, Tag));
				return rtn;
			}
			if (!inBounds(arrays, ptr + 12, BytesPerFormat[Format])) {
				LOG.W("jpgTagParser", "MakerNote entry out of range, path=" + mFilePath);
				return rtn;
			}
			int photolabxxflag = 0;
			int Components = 0;
			int camera_id = 0;
			switch (Tag) {
			case 1: // dual camera flag
				// Also written to the static field so that parseJpgFileTag can test for 300 after
				// parsing. Example: 150 lies in 102 to 299 and sets 0x20; 300 sets nothing here
				// but enables the UFCS trailer check.
				mDualcam = (int) GetValueByFormat(arrays, ptr + 12, Format, isBigEndian);
				if((mDualcam == 0) || ((mDualcam > 101) && (mDualcam < 300)))  {
					isDualCam = true;
					rtn |= 0x20;
				}
				// Tags 1, 7, 10 and 16 are stepped over as fixed 16-byte entries, regardless of
				// their component count.
				ptr += 16;
				break;
			case 6:
				// entry length is counted in bytes regardless of format
				Components = (int) GetValueByFormat(arrays, ptr + 8, 4, isBigEndian);
				if (Components < 0 || Components > 65536) {
					LOG.W("jpgTagParser", String.format("exif Illegal number of components %d for tag %04x",
							Components, Tag));
					return rtn;
				}
				ptr += (12 + Components);
				break;
			case 7: // dual lens extra flags
				duolensexflag = (int) GetValueByFormat(arrays, ptr + 12, Format, isBigEndian);
				ptr += 16;
				break;
			case 10: // photolab flags
				int bit = (int) GetValueByFormat(arrays, ptr + 12, Format, isBigEndian);
				if ((bit & 1) == 1) {
					photolabxxflag |= 1; // PHOTOLAB
				}
				if ((bit & 2) == 2) {
					photolabxxflag |= 2;
				}
				if ((photolabxxflag & 1) > 0) {
					rtn |= 0x8000;
				}
				ptr += 16;
				break;
			case 16: // camera id
				camera_id = (int) GetValueByFormat(arrays, ptr + 12, Format, isBigEndian);
				if (camera_id == 1) {
					rtn |= 0x2000;
				}
				ptr += 16;
				break;
			default:
				Components = (int) GetValueByFormat(arrays, ptr + 8, 4, isBigEndian);
				if (Components < 0 || Components > 65536) {
					LOG.W("jpgTagParser", String.format("exif Illegal number of components %d for tag %04x",
							Components, Tag));
					return rtn;
				}
				// Example: format 3 with 4 components advances 12 + 2 * 4 = 20 bytes.
				ptr += (12 + BytesPerFormat[Format] * Components);
				break;
			}
		}

		if(isDualCam) {
			boolean hasface = false;
			boolean hasdepth = false;
			if((duolensexflag & 0x4) == 4) {
				hasface = true;
				rtn |= 0x200;
			}
			if((duolensexflag & 0x2) == 2) {
				hasdepth = true;
				rtn |= 0x100;
			}
			// With mDualcam 150 and no flag bits, this still adds 0x400, giving 0x20 | 0x400. With
			// mDualcam 0, a face or depth bit is needed.
			if((hasface == true) || (hasdepth == true) || (mDualcam != 0)) {
				rtn |= 0x400;
			}
		}
		return rtn;
	}

	/**
	 * Reads one value of the given TIFF format at offset as a double. Codes 1, 2, 6 and 7 read a
	 * single unsigned byte, 3 and 8 two bytes, and 4, 9 and 11 four bytes. Rationals (5 and 10)
	 * return numerator over denominator, or 0 when the denominator is 0. Unknown codes log a
	 * warning and return 0.
	 */
	private static double GetValueByFormat(byte arrays[], int offset, int Format, boolean isBigEndian) {
		int Num, Den;
		double Value = 0;
		switch (Format) {
		case 1:
		case 2:
		case 6:
		case 7:
			Value = arrays[offset] & 0xff;
			break;
		case 3:
		case 8:
			if (isBigEndian) {
				Value = ((arrays[offset] & 0xff) << 8) + (arrays[offset + 1] & 0xff);
			} else {
				Value = (arrays[offset] & 0xff) + ((arrays[offset + 1] & 0xff) << 8);
			}
			break;
		case 4:
		case 9:
		case 11:
			if (isBigEndian) {
				Value = ((arrays[offset] & 0xff) << 24) + ((arrays[offset + 1] & 0xff) << 16)
						+ ((arrays[offset + 2] & 0xff) << 8) + (arrays[offset + 3] & 0xff);
			} else {
				Value = (arrays[offset] & 0xff) + ((arrays[offset + 1] & 0xff) << 8)
						+ ((arrays[offset + 2] & 0xff) << 16) + ((arrays[offset + 3] & 0xff) << 24);
			}
			break;
		case 5:
		case 10:
			if (isBigEndian) {
				Num = ((arrays[offset] & 0xff) << 24) + ((arrays[offset + 1] & 0xff) << 16)
						+ ((arrays[offset + 2] & 0xff) << 8) + (arrays[offset + 3] & 0xff);
				Den = ((arrays[offset + 4] & 0xff) << 24) + ((arrays[offset + 5] & 0xff) << 16)
						+ ((arrays[offset + 6] & 0xff) << 8) + (arrays[offset + 7] & 0xff);
			} else {
				Num = (arrays[offset] & 0xff) + ((arrays[offset + 1] & 0xff) << 8)
						+ ((arrays[offset + 2] & 0xff) << 16) + ((arrays[offset + 3] & 0xff) << 24);
				Den = (arrays[offset + 4] & 0xff) + ((arrays[offset + 5] & 0xff) << 8)
						+ ((arrays[offset + 6] & 0xff) << 16) + ((arrays[offset + 7] & 0xff) << 24);
			}
			if (Den == 0)
				Value = 0;
			else
				Value = (double) Num / Den;
			break;
		case 12:
			if (isBigEndian) {
				Value = ((arrays[offset] & 0xff) << 52) + ((arrays[offset + 1] & 0xff) << 48)
						+ ((arrays[offset + 2] & 0xff) << 40) + ((arrays[offset + 3] & 0xff) << 32)
						+ ((arrays[offset + 4] & 0xff) << 24) + ((arrays[offset + 5] & 0xff) << 16)
						+ ((arrays[offset + 6] & 0xff) << 8) + (arrays[offset + 7] & 0xff);
			} else {
				Value = (arrays[offset] & 0xff) + ((arrays[offset + 1] & 0xff) << 8)
						+ ((arrays[offset + 2] & 0xff) << 16) + ((arrays[offset + 3] & 0xff) << 24)
						+ ((arrays[offset + 4] & 0xff) << 32) + ((arrays[offset + 5] & 0xff) << 40)
						+ ((arrays[offset + 6] & 0xff) << 48) + ((arrays[offset + 7] & 0xff) << 52);
			}
			break;
		default:
			LOG.W("jpgTagParser", "Illegal format code " + Format);
			break;
		}
		return Value;
	}

	private static boolean inBounds(byte[] arrays, int pos, int len) {
		// Written as pos <= length - len so that pos + len cannot overflow; with length 100, pos
		// 90 and len 12 it gives 90 <= 88, which is false.
		return pos >= 0 && len >= 0 && pos <= arrays.length - len;
	}

	/**
	 * Accepts null, since either stream may never have been opened; a failing close is logged and
	 * not thrown.
	 */
	private static void closedInputStream(InputStream inputStream) {
		try {
			if (inputStream != null)
				inputStream.close();
		} catch (IOException e) {
			LOG.W("jpgTagParser", e.toString());
		}
	}
}
