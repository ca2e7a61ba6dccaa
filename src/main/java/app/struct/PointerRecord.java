/*
 * Maps a native record of 60 or 88 bytes, depending on configuration. It has eight plain ints at 0
 * to 28 and three counts, at field32, field40 and field52, that drive native lookups. readElements
 * uses the field32 count to bound a range of element indexes, asks native method a for each
 * element's buffer, and wraps each in a NameRecord. getIntsAt40 and getLongsAt40 both pass the
 * field40 count to b or c and return an int or long view in native byte order; getIntsAt52 does
 * the same with field52 and d. Each reader takes its count from the buffer at call time, so the
 * count must be set first.
 */
package app.struct;

import com.jogamp.common.nio.Buffers;
import com.jogamp.common.nio.StructAccessor;
import com.jogamp.common.os.MachineDataInfo;

import jogamp.common.os.MachineDataInfoRuntime;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

public class PointerRecord {
    StructAccessor accessor;
    // index of the current platform's layout in the offset tables below
    private static final int configIndex = MachineDataInfoRuntime.getStatic().ordinal();
    private final MachineDataInfo machineData = MachineDataInfo.StaticConfig.values()[configIndex].md;
    
    /**
     * The record is 60 bytes for the first seven configurations and 88 for the last three. Offsets
     * differ only from field36 on: 36 or 40, 40 or 48, and 52 or 72.
     */
    private static final int[] sizes = {
        60,
        60,
        60,
        60,
        60,
        60,
        60,
        88,
        88,
        88,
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
    private static final int[] field36 = {
        36,
        36,
        36,
        36,
        36,
        36,
        36,
        40,
        40,
        40,
    };
    private static final int[] field40 = {
        40,
        40,
        40,
        40,
        40,
        40,
        40,
        48,
        48,
        48,
    };
    /**
     * field52 is at 52 or 72, the last offset in each layout.
     */
    private static final int[] field52 = {
        52,
        52,
        52,
        52,
        52,
        52,
        52,
        72,
        72,
        72,
    };
    
    public static int sizeInBytes() {
        return sizes[configIndex];
    }
    
    public static PointerRecord allocate() {
        return PointerRecord.wrap(Buffers.newDirectByteBuffer(sizeInBytes()));
    }
    
    public static PointerRecord wrap(ByteBuffer buffer) {
        return new PointerRecord(buffer);
    }
    
    /**
     * This constructor is package-private, so code outside app.struct gets instances through
     * allocate or wrap.
     */
    PointerRecord(ByteBuffer buffer) {
        accessor = new StructAccessor(buffer);
    }
    
    public ByteBuffer getBuffer() {
        return accessor.getBuffer();
    }
    
    public PointerRecord setField0(int val) {
        accessor.setIntAt(field0[configIndex], val);
        return this;
    }
    public int getField0() {
        return accessor.getIntAt(field0[configIndex]);
    }
    
    public PointerRecord setField4(int val) {
        accessor.setIntAt(field4[configIndex], val);
        return this;
    }
    public int getField4() {
        return accessor.getIntAt(field4[configIndex]);
    }
    
    public PointerRecord setField8(int val) {
        accessor.setIntAt(field8[configIndex], val);
        return this;
    }
    public int getField8() {
        return accessor.getIntAt(field8[configIndex]);
    }
    
    public PointerRecord setField12(int val) {
        accessor.setIntAt(field12[configIndex], val);
        return this;
    }
    public int getField12() {
        return accessor.getIntAt(field12[configIndex]);
    }
    
    public PointerRecord setField16(int val) {
        accessor.setIntAt(field16[configIndex], val);
        return this;
    }
    public int getField16() {
        return accessor.getIntAt(field16[configIndex]);
    }
    
    public PointerRecord setField20(int val) {
        accessor.setIntAt(field20[configIndex], val);
        return this;
    }
    public int getField20() {
        return accessor.getIntAt(field20[configIndex]);
    }
    
    public PointerRecord setField24(int val) {
        accessor.setIntAt(field24[configIndex], val);
        return this;
    }
    public int getField24() {
        return accessor.getIntAt(field24[configIndex]);
    }
    
    public PointerRecord setField28(int val) {
        accessor.setIntAt(field28[configIndex], val);
        return this;
    }
    public int getField28() {
        return accessor.getIntAt(field28[configIndex]);
    }
    
    public PointerRecord setField32(int val) {
        // The count that readElements checks against; it is set and read with machineData's int
        // width.
        accessor.setIntAt(field32[configIndex], val, machineData.intSizeInBytes());
        return this;
    }
    public int getField32() {
        return accessor.getIntAt(field32[configIndex], machineData.intSizeInBytes());
    }
    
    private native ByteBuffer a(ByteBuffer buffer, int index);
    
    public NameRecord[] readElements(int offsetInElems, NameRecord[] result) {
        final int _count = getField32();
        // Range check against the stored count. With count 5, offset 3 and result.length 3, 3 + 3
        // = 6 > 5 throws before any native call. Offset 2 would instead read elements 2, 3 and 4.
        if( offsetInElems + result.length > _count ) {
            throw new IndexOutOfBoundsException("offset " + offsetInElems + " + result.length " +
                    result.length + " > array-length " + _count);
        }
        final ByteBuffer _bb = getBuffer();
        // An empty result array skips the loop and is returned unchanged, with no native call.
        for(int i=0; i<result.length; i++) {
            ByteBuffer _elem = a(_bb, offsetInElems+i);
            // A null for any element abandons the read and returns null. Entries filled before
            // that index keep their new NameRecords in the caller's array.
            if( null == _elem ) {
                return null;
            }
            // Each NameRecord wraps the buffer returned for that index. Nothing here checks that
            // buffer's length against NameRecord.sizeInBytes().
            result[i] = NameRecord.wrap( _elem );
        }
        return result;
    }
    
    public PointerRecord setField40(int val) {
        // One count shared by both getIntsAt40 and getLongsAt40.
        accessor.setIntAt(field40[configIndex], val, machineData.intSizeInBytes());
        return this;
    }
    public int getField40() {
        return accessor.getIntAt(field40[configIndex], machineData.intSizeInBytes());
    }
    
    private native ByteBuffer b(ByteBuffer buffer, int count);
    
    public IntBuffer getIntsAt40() {
        final int count = getField40();
        // Passes the record buffer and the count to b. A null result is returned as null;
        // otherwise the bytes are set to native byte order and viewed as ints.
        final ByteBuffer bb = b(getBuffer(), count);
        if( null == bb ) {
            return null;
        }
        return Buffers.nativeOrder(bb).asIntBuffer();
    }
    
    private native ByteBuffer c(ByteBuffer buffer, int count);
    
    public LongBuffer getLongsAt40() {
        final int count = getField40();
        // Same count as getIntsAt40, but through c and viewed as longs. A 16-byte result therefore
        // yields 2 longs here, against 4 ints there.
        final ByteBuffer bb = c(getBuffer(), count);
        if( null == bb ) {
            return null;
        }
        return Buffers.nativeOrder(bb).asLongBuffer();
    }
    
    
    public PointerRecord setField52(int val) {
        accessor.setIntAt(field52[configIndex], val, machineData.intSizeInBytes());
        return this;
    }
    public int getField52() {
        return accessor.getIntAt(field52[configIndex], machineData.intSizeInBytes());
    }

    private native ByteBuffer d(ByteBuffer buffer, int count);
    
    public IntBuffer getIntsAt52() {
        final int count = getField52();
        // Same pattern as getIntsAt40, with the count at field52 and native method d.
        final ByteBuffer bb = d(getBuffer(), count);
        if( null == bb ) {
            return null;
        }
        return Buffers.nativeOrder(bb).asIntBuffer();
    }
    
}
