/*
 * Maps seven int fields, 4 bytes apart from offset 0 to 24, onto a 28-byte native record held in a
 * ByteBuffer. All ten configurations in the tables give the same size and offsets, so the
 * configIndex lookup returns identical values whichever entry the platform selects. Records come
 * from allocate, which makes a direct buffer of sizeInBytes() bytes, or from wrap around an
 * existing buffer. Each getter and setter then reads or writes its int through the shared
 * StructAccessor, and setters return this for chaining.
 */
package app.struct;

import com.jogamp.common.nio.Buffers;
import com.jogamp.common.nio.StructAccessor;
import com.jogamp.common.os.MachineDataInfo;

import jogamp.common.os.MachineDataInfoRuntime;

import java.nio.ByteBuffer;

public class FixedRecord {
    StructAccessor accessor;
    // index of the current platform's layout in the offset tables below
    private static final int configIndex = MachineDataInfoRuntime.getStatic().ordinal();
    private final MachineDataInfo machineData = MachineDataInfo.StaticConfig.values()[configIndex].md;
    
    /**
     * 28 is the last offset, 24, plus the 4 bytes of field24, so the fields fill the record with
     * no padding.
     */
    private static final int[] sizes = {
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
    
    public static int sizeInBytes() {
        return sizes[configIndex];
    }
    
    public static FixedRecord allocate() {
        // The buffer is sized from sizeInBytes(), 28 bytes, so all seven fields fit.
        return FixedRecord.wrap(Buffers.newDirectByteBuffer(sizeInBytes()));
    }
    
    public static FixedRecord wrap(ByteBuffer buffer) {
        // No length check is made here; every accessor depends on the buffer covering the 28
        // bytes.
        return new FixedRecord(buffer);
    }
    
    /**
     * This constructor is package-private, so outside app.struct instances come only from allocate
     * or wrap.
     */
    FixedRecord(ByteBuffer buffer) {
        accessor = new StructAccessor(buffer);
    }
    
    public ByteBuffer getBuffer() {
        return accessor.getBuffer();
    }
    
    public FixedRecord setField0(int val) {
        // Uses the two-argument accessor overload with no machineData width, like every field in
        // this class.
        accessor.setIntAt(field0[configIndex], val);
        return this;
    }
    public int getField0() {
        return accessor.getIntAt(field0[configIndex]);
    }
    
    public FixedRecord setField4(int val) {
        accessor.setIntAt(field4[configIndex], val);
        return this;
    }
    public int getField4() {
        return accessor.getIntAt(field4[configIndex]);
    }
    
    public FixedRecord setField8(int val) {
        accessor.setIntAt(field8[configIndex], val);
        return this;
    }
    public int getField8() {
        return accessor.getIntAt(field8[configIndex]);
    }
    
    public FixedRecord setField12(int val) {
        accessor.setIntAt(field12[configIndex], val);
        return this;
    }
    public int getField12() {
        return accessor.getIntAt(field12[configIndex]);
    }
    
    public FixedRecord setField16(int val) {
        accessor.setIntAt(field16[configIndex], val);
        return this;
    }
    public int getField16() {
        return accessor.getIntAt(field16[configIndex]);
    }
    
    public FixedRecord setField20(int val) {
        accessor.setIntAt(field20[configIndex], val);
        return this;
    }
    public int getField20() {
        return accessor.getIntAt(field20[configIndex]);
    }
    
    public FixedRecord setField24(int val) {
        accessor.setIntAt(field24[configIndex], val);
        return this;
    }
    public int getField24() {
        return accessor.getIntAt(field24[configIndex]);
    }
    
}
