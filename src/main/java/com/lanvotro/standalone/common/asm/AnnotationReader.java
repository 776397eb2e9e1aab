/*
 * Parses annotation data from class-file bytes into ASM Annotation objects, reading through a
 * ClassReader. readAnnotations reads a two-byte count and then each annotation in turn. read fills
 * the inherited type and elementValues of one instance. readValue decodes one element value and
 * recurses for nested annotations and arrays. All three share one byte cursor: each returns or
 * advances the offset to just past what it consumed, and the caller must resume from exactly
 * there.
 */
package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.attrs.Annotation;

import java.util.List;

class AnnotationReader extends Annotation {

	/**
	 * Instances are created only by readAnnotations and readValue, which fill them directly from
	 * class bytes.
	 */
	private AnnotationReader() {
	}
	
	/**
	 * Adds one parsed reader per annotation to target and returns the offset just past the last
	 * one; with a count of zero nothing is added and the result is offset plus 2.
	 */
	public static int readAnnotations(List target, ClassReader r, int offset, char[] buf) {
		int annotationCount = r.readUnsignedShort(offset);
		offset+=2;
		for (int i = 0; i < annotationCount; i++) {
			AnnotationReader an = new AnnotationReader();
			offset = an.read(r, offset, buf);
			target.add(an);
		}
		return offset;
	}
	
	public int read(ClassReader r, int offset, char[] buf) {
		// The first two bytes are a constant-pool index that readUTF8 resolves to the type
		// descriptor, and the next two hold the pair count, which is why the offset moves by 4.
		type = r.readUTF8(offset, buf);
		int numElements = r.readUnsignedShort(offset + 2);
		offset+=4;
		// A one-element array serves as a mutable cursor, so readValue and its recursive calls can
		// move the offset and this loop sees where each value ended.
		int[] offsetHolder = new int[] { offset };
		for (int i = 0; i < numElements; i++) {
			String key = r.readUTF8(offsetHolder[0], buf);
			offsetHolder[0] += 2;
			Object value = readValue(r, offsetHolder, buf);
			elementValues.add(new Object[] { key, value });
		}
		return offsetHolder[0];
	}

	protected static Object readValue(ClassReader r, int[] offsetHolder, char[] utf8) {
		Object value = null;
		// The tag byte, consumed here, selects the kind of value, following the class-file
		// element_value layout; an unrecognised tag leaves the result null with only the tag byte
		// consumed.
		switch (r.readByte(offsetHolder[0]++)) {
			default: break;
			case 101: {
				value = 
					new EnumConstValue(r.readUTF8(offsetHolder[0], utf8), 
							r.readUTF8(offsetHolder[0] + 2, utf8));
				offsetHolder[0] += 4;
				break;
			}
			case 91: {
				int numValues = r.readUnsignedShort(offsetHolder[0]);
				offsetHolder[0] += 2;
				// Peeks at the first element's tag without consuming it to pick a primitive array
				// type; an empty array gives 0, so it takes the default branch and yields an empty
				// Object array.
				int primitiveType = numValues > 0 ? r.readByte(offsetHolder[0]) : 0;
				Object[] values = null;
				switch (primitiveType) {
					default :
						values = new Object[numValues];
						value = values;
						for (int i = 0; i < numValues; i++) {
							values[i] = readValue(r, offsetHolder, utf8);
						}
						break;
					case 68 : {
						double[] doubles = new double[numValues];
						for(int i = 0; i < numValues; i++) {
							// Each element is a one-byte tag, skipped and taken to match the first
							// one, followed by a two-byte constant-pool index whose entry is read
							// directly.
							offsetHolder[0] += 1;
							doubles[i] = Double.longBitsToDouble(r.readLong(r.getItem(r.readUnsignedShort(offsetHolder[0]))));
							offsetHolder[0] += 2;
						}
						value = doubles;
						break;
					}
					case 74: {
						long[] longs = new long[numValues];
						for(int i = 0; i < numValues; i++) {
							offsetHolder[0] += 1;
							longs[i] = r.readLong(r.getItem(r.readUnsignedShort(offsetHolder[0])));
							offsetHolder[0] += 2;
						}
						value = longs;
						break;
					}
					case 70: {
						float[] floats = new float[numValues];
						for(int i = 0; i < numValues; i++) {
							offsetHolder[0] += 1;
							floats[i] = Float.intBitsToFloat(r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0]))));
							offsetHolder[0] += 2;
						}
						value = floats;
						break;
					}
					case 73: {
						int[] ints = new int[numValues];
						for(int i = 0; i < numValues; i++) {
							offsetHolder[0] += 1;
							ints[i] = r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0])));
							offsetHolder[0] += 2;
						}
						value = ints;
						break;
					}
					case 83: {
						short[] shorts = new short[numValues];
						for(int i = 0; i < numValues; i++) {
							offsetHolder[0] += 1;
							// Short, byte and char values are stored as int constants and narrowed
							// by the cast; for example, a pool value of 70000 becomes the short
							// 4464.
							shorts[i] = (short)r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0])));
							offsetHolder[0] += 2;
						}
						value = shorts;
						break;
					}
					case 66: {
						byte[] bytes = new byte[numValues];
						for(int i = 0; i < numValues; i++) {
							offsetHolder[0] += 1;
							bytes[i] = (byte)r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0])));
							offsetHolder[0] += 2;
						}
						value = bytes;
						break;
					}
					case 67: {
						char[] chars = new char[numValues];
						for(int i = 0; i < numValues; i++) {
							offsetHolder[0] += 1;
							chars[i] = (char)r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0])));
							offsetHolder[0] += 2;
						}
						value = chars;
						break;
					}
					case 90: {
						boolean[] booleans = new boolean[numValues];
						for(int i = 0; i < numValues; i++) {
							offsetHolder[0] += 1;
							booleans[i] = r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0]))) != 0;
							offsetHolder[0] += 2;
						}
						value = booleans;
						break;
					}
				} 
				break;
			}
			case 64: {
				AnnotationReader an = new AnnotationReader();
				value = an;
				// A nested annotation has the same layout as a top-level one, so read is reused
				// and the offset it returns becomes the cursor.
				offsetHolder[0] = an.read(r, offsetHolder[0], utf8);
				break;
			}
			case 99:
				value = Type.getType(r.readUTF8(offsetHolder[0], utf8));
				offsetHolder[0] += 2;
				break;
			case 115:
				value = r.readUTF8(offsetHolder[0], utf8);
				offsetHolder[0] += 2;
				break;
			case 66:
				value = new Byte((byte)r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0]))));
				offsetHolder[0] += 2;
				break;
			case 67:
				value = new Character((char)r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0]))));
				offsetHolder[0] += 2;
				break;
			case 83:
				value = new Short((short)r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0]))));
				offsetHolder[0] += 2;
				break;
			case 68:
			case 70:
			case 73:
			case 74:
				value = r.readConst(r.readUnsignedShort(offsetHolder[0]), utf8);
				offsetHolder[0] += 2;
				break;
			case 90:
				value = r.readInt(r.getItem(r.readUnsignedShort(offsetHolder[0]))) == 0 ? Boolean.FALSE : Boolean.TRUE;
				offsetHolder[0] += 2;
				break;
		}
		return value;
	}
}
