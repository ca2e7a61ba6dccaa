/*
 * Lays out a 68-byte native record in a ByteBuffer, with the same offsets in every configuration.
 * It holds an int at 0, ten shorts at 4 to 22, three ints at 24, 28 and 32, and a 32-byte name
 * area at 36. Instances come from allocate or wrap, and all access goes through one
 * StructAccessor. setNameBytes writes the name area in pieces after checking the target range
 * against both the 32-byte array and the buffer limit. The name is read back either raw through
 * getNameBuffer or as a String through getName, which stops at the first zero byte.
 */
package app.struct;

import com.jogamp.common.nio.Buffers;
import com.jogamp.common.nio.StructAccessor;
import com.jogamp.common.os.MachineDataInfo;

import jogamp.common.os.MachineDataInfoRuntime;

import java.nio.ByteBuffer;

public class NameRecord {
    StructAccessor accessor;
    
    // index of the current platform's layout in the offset tables below
    private static final int configIndex = MachineDataInfoRuntime.getStatic().ordinal();
    private final MachineDataInfo machineData = MachineDataInfo.StaticConfig.values()[configIndex].md;
    
    /**
     * 68 is nameOffset 36 plus nameSize 32, so the name area ends exactly at the end of the
     * record.
     */
    private static final int[] sizes = {
        68,
        68,
        68,
        68,
        68,
        68,
        68,
        68,
        68,
        68,
    };
    private static final int[] field0 = {
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
        0,
    };
    private static final int[] field4 = {
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
        4,
    };
    private static final int[] field6 = {
        6,
        6,
        6,
        6,
        6,
        6,
        6,
        6,
        6,
        6,
    };
    private static final int[] field8 = {
        8,
        8,
        8,
        8,
        8,
        8,
        8,
        8,
        8,
        8,
    };
    private static final int[] field10 = {
        10,
        10,
        10,
        10,
        10,
        10,
        10,
        10,
        10,
        10,
    };
    private static final int[] field12 = {
        12,
        12,
        12,
        12,
        12,
        12,
        12,
        12,
        12,
        12,
    };
    private static final int[] field14 = {
        14,
        14,
        14,
        14,
        14,
        14,
        14,
        14,
        14,
        14,
    };
    private static final int[] field16 = {
        16,
        16,
        16,
        16,
        16,
        16,
        16,
        16,
        16,
        16,
    };
    private static final int[] field18 = {
        18,
        18,
        18,
        18,
        18,
        18,
        18,
        18,
        18,
        18,
    };
    private static final int[] field20 = {
        20,
        20,
        20,
        20,
        20,
        20,
        20,
        20,
        20,
        20,
    };
    private static final int[] field22 = {
        22,
        22,
        22,
        22,
        22,
        22,
        22,
        22,
        22,
        22,
    };
    private static final int[] field24 = {
        24,
        24,
        24,
        24,
        24,
        24,
        24,
        24,
        24,
        24,
    };
    private static final int[] field28 = {
        28,
        28,
        28,
        28,
        28,
        28,
        28,
        28,
        28,
        28,
    };
    private static final int[] field32 = {
        32,
        32,
        32,
        32,
        32,
        32,
        32,
        32,
        32,
        32,
    };
    /**
     * Start of the name area. getName, getNameBuffer and setNameBytes all index from here.
     */
    private static final int[] nameOffset = {
        36,
        36,
        36,
        36,
        36,
        36,
        36,
        36,
        36,
        36,
    };
    /**
     * Byte length of the name area. setNameBytes compares its fixed 32-byte total against this
     * value, and with 32 in every entry that comparison passes in every configuration.
     */
    private static final int[] nameSize = {
        32,
        32,
        32,
        32,
        32,
        32,
        32,
        32,
        32,
        32,
    };
    
    public static int sizeInBytes() {
        return sizes[configIndex];
    }
    
    public static NameRecord allocate() {
        return NameRecord.wrap(Buffers.newDirectByteBuffer(sizeInBytes()));
    }
    
    public static NameRecord wrap(ByteBuffer buffer) {
        return new NameRecord(buffer);
    }
    
    NameRecord(ByteBuffer buffer) {
        accessor = new StructAccessor(buffer);
    }
    
    public ByteBuffer getBuffer() {
        return accessor.getBuffer();
    }
    
    public NameRecord setField0(int val) {
        accessor.setIntAt(field0[configIndex], val);
        return this;
    }
    public int getField0() {
        return accessor.getIntAt(field0[configIndex]);
    }
    
    public NameRecord setField4(short val) {
        // Shorts use the accessor's short overload, so field4 to field22 take 2 bytes each, and
        // the ten of them fill bytes 4 to 24.
        accessor.setShortAt(field4[configIndex], val);
        return this;
    }
    public short getField4() {
        return accessor.getShortAt(field4[configIndex]);
    }
    
    public NameRecord setField6(short val) {
        accessor.setShortAt(field6[configIndex], val);
        return this;
    }
    public short getField6() {
        return accessor.getShortAt(field6[configIndex]);
    }
    
    public NameRecord setField8(short val) {
        accessor.setShortAt(field8[configIndex], val);
        return this;
    }
    public short getField8() {
        return accessor.getShortAt(field8[configIndex]);
    }
    
    public NameRecord setField10(short val) {
        accessor.setShortAt(field10[configIndex], val);
        return this;
    }
    public short getField10() {
        return accessor.getShortAt(field10[configIndex]);
    }
    
    public NameRecord setField12(short val) {
        accessor.setShortAt(field12[configIndex], val);
        return this;
    }
    public short getField12() {
        return accessor.getShortAt(field12[configIndex]);
    }
    
    public NameRecord setField14(short val) {
        accessor.setShortAt(field14[configIndex], val);
        return this;
    }
    public short getField14() {
        return accessor.getShortAt(field14[configIndex]);
    }
    
    public NameRecord setField16(short val) {
        accessor.setShortAt(field16[configIndex], val);
        return this;
    }
    public short getField16() {
        return accessor.getShortAt(field16[configIndex]);
    }
    
    public NameRecord setField18(short val) {
        accessor.setShortAt(field18[configIndex], val);
        return this;
    }
    public short getField18() {
        return accessor.getShortAt(field18[configIndex]);
    }
    
    public NameRecord setField20(short val) {
        accessor.setShortAt(field20[configIndex], val);
        return this;
    }
    public short getField20() {
        return accessor.getShortAt(field20[configIndex]);
    }
    
    public NameRecord setField22(short val) {
        accessor.setShortAt(field22[configIndex], val);
        return this;
    }
    public short getField22() {
        return accessor.getShortAt(field22[configIndex]);
    }
    
    public NameRecord setField24(int val) {
        // Back to ints from field24 on, at 24, 28 and 32, ending just before the name at 36.
        accessor.setIntAt(field24[configIndex], val);
        return this;
    }
    public int getField24() {
        return accessor.getIntAt(field24[configIndex]);
    }
    
    public NameRecord setField28(int val) {
        accessor.setIntAt(field28[configIndex], val);
        return this;
    }
    public int getField28() {
        return accessor.getIntAt(field28[configIndex]);
    }
    
    public NameRecord setField32(int val) {
        accessor.setIntAt(field32[configIndex], val);
        return this;
    }
    public int getField32() {
        return accessor.getIntAt(field32[configIndex]);
    }
    
    /**
     * Matches the 32 used in setNameBytes, getNameBuffer and getName, and every nameSize entry.
     */
    public static final int maxNameLength() { return 32; }
    
    public NameRecord setNameBytes(int offset, byte[] val) {
        // Bounds are checked in elements before anything is written. Offset 30 with a 3-byte array
        // gives 33 > 32 and throws, while offset 29 with 3 bytes writes the last three bytes of
        // the name.
        if( offset + val.length > 32 ) {
            throw new IndexOutOfBoundsException("offset " + offset + " + val.length " +
                    val.length + " > array-length " + 32);
        }
        final ByteBuffer _bb = getBuffer();
        {
            final int bTotal = 1 * 32;
            if( bTotal > nameSize[configIndex] ) {
                throw new IndexOutOfBoundsException("bTotal "+bTotal+" > size "+nameSize[configIndex]+", elemSize "+1+" * 32");
            }
            final int bOffset = nameOffset[configIndex];
            // bLimes is the end of the whole name area, 36 + 32 = 68. The buffer limit must
            // therefore be at least 68 even when only the first bytes are written.
            final int bLimes = bOffset+bTotal;
            if( bLimes > _bb.limit() ) {
                throw new IndexOutOfBoundsException("bLimes "+bLimes+" > buffer.limit "+_bb.limit()+", elemOff "+bOffset+", elemSize "+1+" * 32");
            }
            // Copies val to nameOffset + offset; the element size is 1, so offset counts bytes. No
            // zero byte is appended, so for getName to stop after the new bytes, the caller's
            // array has to include its own terminating 0.
            accessor.setBytesAt(bOffset+1*offset, val);
        }
        return this;
    }
    
    public ByteBuffer getNameBuffer() {
        // Returns the 32 bytes from nameOffset through the accessor's slice, without looking for a
        // terminator.
        return accessor.slice(nameOffset[configIndex], 32);
    }
    
    // reads the name up to the first zero byte, at most 32 bytes
    public String getName() {
        // j starts at -1 so that the pre-increment tests index 0 first. When a zero byte is found,
        // j is its index and equals the name length.
        int j=-1;
        final int _offs = nameOffset[configIndex];
        final ByteBuffer _bb = getBuffer();
        final byte[] _tmp = new byte[32];
        while( ++j < 32 ) {
            // An absolute get, so the buffer's position is not moved by reading the name.
            _tmp[j] = _bb.get(_offs+j);
            if( 0 == _tmp[j] ) {
                break;
            }
        }
        // Bytes 'a', 'b', 0 give j = 2 and the String "ab". With no zero in 32 bytes the loop
        // exits at j = 32 and all 32 bytes are used. Decoding uses the platform default charset of
        // this String constructor.
        return new String(_tmp, 0, j);
    }
    
}
