package com.lanvotro.standalone.common.asm;

/**
 *  Reads a constant pool, access flags, class name,
 *  superclass name and interface names. Skips all annotations, fields, methods, etc.
 *
 */
public class ClassFileParser {


    /**
     * Parses only the header up to the interface table. There are no bounds checks, so a truncated
     * array throws ArrayIndexOutOfBoundsException. The count at offset 8 (after the 4-byte magic
     * and two 2-byte versions) is one more than the entry count, and index 0 stays unused.
     */
    public ClassFileParser(byte[] code) {

        //
        // First read the constant Pool
        //
        // 1. Start after the major and minor version numbers.
        // The constant pool is preceded by a constant pool count. 
        int constantPoolMax = readUnsignedShort(code, 8);
        // 2. Read info for each element in the constant pool.  
        int[] constantPoolIndices = new int[constantPoolMax];
        // Entries start right after the 2-byte count. constantPoolIndices[i] holds the byte offset
        // of entry i's tag.
        int offset = 10;		
        for (int i = 1; i < constantPoolMax; i ++ ) {
            constantPoolIndices[i] = offset;    //entries to constant pool
            byte tag = code[offset];
            switch (tag) {
                case 1: // a UTF8 string
                    // A tag, a u2 length and then the bytes: a 4-byte string takes 7 bytes.
                    offset += 3 + readUnsignedShort(code, offset+1);
                    break;
                case 5: // 8 byte longs and doubles are counted "twice".
                case 6:
                    // A tag plus 8 data bytes. The entry takes two pool indices, so i++ skips the
                    // second slot, which stays 0.
                    offset += 9;
                    i++;
                    break;
                case 7: //class
                case 8: //string
                case 16: case 19: case 20: // method type, module, package
                    offset += 3;
                    break;
                case 15: // method handle
                    // A tag, a u1 reference kind and a u2 index.
                    offset += 4;
                    break;
                default:
                    // Covers the 4-byte-payload tags (integer, float, field/method refs,
                    // name-and-type, dynamic): a tag plus 4 bytes.
                    offset += 5;
                    break;
            }
        }
        //
        // Read the access flags, class name, base name, interface names
        //
        this.accessFlags = readUnsignedShort(code, offset);
        // Interfaces report a null superclass even though their class file names one.
        boolean isInterface = ((accessFlags & 0x200) != 0); // ACC_INTERFACE
        this.className =  readClassName(code, constantPoolIndices, readUnsignedShort(code, offset + 2));
        int baseIndex = readUnsignedShort(code, offset + 4);
        this.superClassName =  isInterface? null : readClassName(code, constantPoolIndices, baseIndex);
        int interfaceCount = readUnsignedShort(code, offset + 6);
        offset += 8;
        if (interfaceCount == 0)
            this.interfaces = NO_INTERFACES;
        else {
            interfaces = new String[interfaceCount];
            for (int i = 0; i < interfaceCount; i++) {
                int interfaceIndex = readUnsignedShort(code, offset + i * 2);
                interfaces[i] = readClassName(code, constantPoolIndices, interfaceIndex);
            }
        }
        offset += interfaceCount * 2;

    }

    public boolean flagged;
    public int accessFlags;
    public String className;
    public String superClassName;
    public String[] interfaces;

    private static final String[] NO_INTERFACES = new String[0];

    private static int readUnsignedShort(byte[] code, int offset) {
        return ((code[offset] & 0xff) << 8) | (code[offset + 1] & 0xff);
    }

    private static String readClassName(byte[] code, int[] constantPoolIndices, int constantPoolIndex) {
        // Index 0 means "no class", as in the super_class of java.lang.Object.
        if (constantPoolIndex == 0)
            return null;
        // A class entry stores, at byte 1, the pool index of its UTF8 name.
        int indexUTF8 = readUnsignedShort(code, constantPoolIndices[constantPoolIndex] + 1);
        return readUtf8(code, constantPoolIndices[indexUTF8], true);
    }

    /**
     * Decodes modified UTF-8. Each char uses at least one byte, so utflen bounds the char count
     * and charsRead trims the unused part. Supplementary characters stay as surrogate pairs.
     */
    private static String readUtf8(byte[] b, int index, boolean slashToDot) {
        int utflen = readUnsignedShort(b, index + 1);
        char[] buf = new char[utflen];
        int charsRead = 0;
        int count = index + 1 + 2; // index + u1 + u2
        int endcount = count + utflen;
        while (count < endcount) {
            int nextByte = b[count] & 0xff;
            // The high nibble gives the sequence length. Nibbles 8-11 and 15 fall into default and
            // are taken as single bytes.
            switch (nextByte >> 4) {
                default:
                // 0xxxxxxx

                    count++;
                    buf[charsRead++] = (char) nextByte;
                    break;
                case 12: case 13:
                // 110x xxxx   10xx xxxx
                    count += 2;
                    byte b2 = b[count-1];
                    buf[charsRead++] = (char) (((nextByte & 0x1F) << 6) |
                               (b2 & 0x3F));
                    break;
                case 14:
                // 1110 xxxx  10xx xxxx  10xx xxxx
                    count += 3;
                    b2 = b[count-2];
                    byte b3 = b[count-1];
                    buf[charsRead++] = (char) (((nextByte & 0xF) << 12) |
                                 ((b2 & 0x3F) << 6) |
                                 ((b3 & 0x3F) << 0));
                    break;
            }
        }
        String string = new String(buf, 0, charsRead);
        // Converts internal names to dotted form, e.g. "java/lang/String" -> "java.lang.String".
        return slashToDot? string.replace('/', '.') : string;
    }

}
