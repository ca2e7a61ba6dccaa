/*
 * Gives typed get and set access to the fields of a fixed native memory layout held in a
 * ByteBuffer. Each field's byte offset and the layout's total size come from per-platform tables
 * indexed by configIndex. allocate creates a direct buffer of the right size and wrap accepts an
 * existing one, and both hand the buffer to one StructAccessor that every accessor goes through.
 * The ints at field8, field16 and field24 act as counts: each getIntBufferAt method passes the
 * record's buffer and its count to a native method and views the result as native-order ints.
 * Setters return this so calls can be chained.
 */
package app.struct;

import com.jogamp.common.nio.Buffers;
import com.jogamp.common.nio.StructAccessor;
import com.jogamp.common.os.MachineDataInfo;

import jogamp.common.os.MachineDataInfoRuntime;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class ArrayRecord {
    StructAccessor accessor;
    // index of the current platform's layout in the offset tables below
    private static final int configIndex = MachineDataInfoRuntime.getStatic().ordinal();
    /**
     * Per-instance platform description; its int width is passed to the accessor by the field0 to
     * field24 methods.
     */
    private final MachineDataInfo machineData = MachineDataInfo.StaticConfig.values()[configIndex].md;
    
    /**
     * The record is 48 bytes for the first seven configurations and 80 for the last three. Every
     * offset table below keeps the same ten-entry order.
     */
    private static final int[] sizes = {
        48,
        48,
        48,
        48,
        48,
        48,
        48,
        80,
        80,
        80,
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
    /**
     * From index 7 on, the offsets from field8 to field24 double (8 to 16, 16 to 32, 24 to 48), so
     * field8 lies 16 bytes after field0 instead of 8.
     */
    private static final int[] field8 = {
        8,
        8,
        8,
        8,
        8,
        8,
        8,
        16,
        16,
        16,
    };
    private static final int[] field16 = {
        16,
        16,
        16,
        16,
        16,
        16,
        16,
        32,
        32,
        32,
    };
    private static final int[] field24 = {
        24,
        24,
        24,
        24,
        24,
        24,
        24,
        48,
        48,
        48,
    };
    /**
     * field32 to field44 are 4 bytes apart in every configuration, shifted up by 32 from index 7
     * on. field44 at 44 or 76 therefore ends exactly at the record size of 48 or 80.
     */
    private static final int[] field32 = {
        32,
        32,
        32,
        32,
        32,
        32,
        32,
        64,
        64,
        64,
    };
    private static final int[] field36 = {
        36,
        36,
        36,
        36,
        36,
        36,
        36,
        68,
        68,
        68,
    };
    private static final int[] field40 = {
        40,
        40,
        40,
        40,
        40,
        40,
        40,
        72,
        72,
        72,
    };
    private static final int[] field44 = {
        44,
        44,
        44,
        44,
        44,
        44,
        44,
        76,
        76,
        76,
    };
    
    public static int sizeInBytes() {
        return sizes[configIndex];
    }
    
    public static ArrayRecord allocate() {
        // The buffer length is sizeInBytes() for this platform, for example 48 bytes at
        // configIndex 0.
        return ArrayRecord.wrap(Buffers.newDirectByteBuffer(sizeInBytes()));
    }
    
    public static ArrayRecord wrap(ByteBuffer buffer) {
        // No length check is done here, so every field access depends on the buffer covering
        // sizeInBytes() bytes.
        return new ArrayRecord(buffer);
    }
    
    /**
     * This constructor is package-private, so code outside app.struct gets instances only through
     * allocate or wrap.
     */
    ArrayRecord(ByteBuffer buffer) {
        accessor = new StructAccessor(buffer);
    }
    
    public ByteBuffer getBuffer() {
        return accessor.getBuffer();
    }
    
    public ArrayRecord setField0(int val) {
        // Written with the platform int width from machineData rather than the plain two-argument
        // overload. field8, field16 and field24 follow the same rule.
        accessor.setIntAt(field0[configIndex], val, machineData.intSizeInBytes());
        return this;
    }
    public int getField0() {
        return accessor.getIntAt(field0[configIndex], machineData.intSizeInBytes());
    }
    
    public ArrayRecord setField8(int val) {
        accessor.setIntAt(field8[configIndex], val, machineData.intSizeInBytes());
        return this;
    }
    public int getField8() {
        return accessor.getIntAt(field8[configIndex], machineData.intSizeInBytes());
    }
    
    private native ByteBuffer a(ByteBuffer buffer, int count);
    
    public IntBuffer getIntBufferAt8() {
        // The count is read from the buffer at call time, so setField8 must have stored it first.
        // A null from a ends the call with null. Otherwise the bytes are set to native order and
        // viewed as ints.
        final int count = getField8();
        final ByteBuffer bb = a(getBuffer(), count);
        if( null == bb ) {
            return null;
        }
        return Buffers.nativeOrder(bb).asIntBuffer();
    }
    
    public ArrayRecord setField16(int val) {
        accessor.setIntAt(field16[configIndex], val, machineData.intSizeInBytes());
        return this;
    }
    public int getField16() {
        return accessor.getIntAt(field16[configIndex], machineData.intSizeInBytes());
    }
    
    private native ByteBuffer b(ByteBuffer buffer, int count);
    
    public IntBuffer getIntBufferAt16() {
        final int count = getField16();
        // Same sequence as getIntBufferAt8, but with the count from field16 and native method b.
        final ByteBuffer bb = b(getBuffer(), count);
        if( null == bb ) {
            return null;
        }
        return Buffers.nativeOrder(bb).asIntBuffer();
    }
    
    public ArrayRecord setField24(int val) {
        accessor.setIntAt(field24[configIndex], val, machineData.intSizeInBytes());
        return this;
    }
    public int getField24() {
        return accessor.getIntAt(field24[configIndex], machineData.intSizeInBytes());
    }
    
    private native ByteBuffer c(ByteBuffer buffer, int count);
    
    public IntBuffer getIntBufferAt24() {
        final int count = getField24();
        // Same sequence again, with the count from field24 and native method c.
        final ByteBuffer bb = c(getBuffer(), count);
        if( null == bb ) {
            return null;
        }
        return Buffers.nativeOrder(bb).asIntBuffer();
    }
    
    
    public ArrayRecord setField32(int val) {
        // From field32 on, the two-argument overload is used, without the machineData width, in
        // every configuration.
        accessor.setIntAt(field32[configIndex], val);
        return this;
    }
    public int getField32() {
        return accessor.getIntAt(field32[configIndex]);
    }
    
    public ArrayRecord setField36(int val) {
        accessor.setIntAt(field36[configIndex], val);
        return this;
    }
    public int getField36() {
        return accessor.getIntAt(field36[configIndex]);
    }
    
    public ArrayRecord setField40(int val) {
        accessor.setIntAt(field40[configIndex], val);
        return this;
    }
    public int getField40() {
        return accessor.getIntAt(field40[configIndex]);
    }
    
    public ArrayRecord setField44(int val) {
        accessor.setIntAt(field44[configIndex], val);
        return this;
    }
    public int getField44() {
        return accessor.getIntAt(field44[configIndex]);
    }
    
}
