/*
 * Maps a 100-byte native record with the same layout in every configuration: int fields at 0 to
 * 24, a 68-byte NameRecord embedded at offset 28, and one more int at 96. field0 to field20 go
 * through the StructAccessor's plain overload, while field24 and field96 pass the platform int
 * width from machineData. getNestedRecord wraps a slice of this record's buffer in a NameRecord,
 * so that record's offsets count from byte 28 here. Instances come from allocate, which makes a
 * direct buffer of sizeInBytes() bytes, or from wrap; setters return this for chaining.
 */
package app.struct;

import com.jogamp.common.nio.Buffers;
import com.jogamp.common.nio.StructAccessor;
import com.jogamp.common.os.MachineDataInfo;

import jogamp.common.os.MachineDataInfoRuntime;

import java.nio.ByteBuffer;

public class NestedRecord {
    StructAccessor accessor;
    // index of the current platform's layout in the offset tables below
    private static final int configIndex = MachineDataInfoRuntime.getStatic().ordinal();
    private final MachineDataInfo machineData = MachineDataInfo.StaticConfig.values()[configIndex].md;
    
    /**
     * 100 is the 28 bytes of ints before the embedded record, plus the 68 bytes of the NameRecord,
     * plus the 4 bytes from 96.
     */
    private static final int[] sizes = {
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
        100,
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
    /**
     * Used as a length, not an offset. getNestedRecord slices this many bytes starting at field28,
     * equal to NameRecord.sizeInBytes() in every configuration.
     */
    private static final int[] field68 = {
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
    private static final int[] field96 = {
        96,
        96,
        96,
        96,
        96,
        96,
        96,
        96,
        96,
        96,
    };
    
    public static int sizeInBytes() {
        return sizes[configIndex];
    }
    
    public static NestedRecord allocate() {
        return NestedRecord.wrap(Buffers.newDirectByteBuffer(sizeInBytes()));
    }
    
    public static NestedRecord wrap(ByteBuffer buffer) {
        // No length check is done here; the embedded slice and field96 depend on the buffer
        // covering all 100 bytes.
        return new NestedRecord(buffer);
    }
    
    NestedRecord(ByteBuffer buffer) {
        accessor = new StructAccessor(buffer);
    }
    
    public ByteBuffer getBuffer() {
        return accessor.getBuffer();
    }
    
    public NestedRecord setField0(int val) {
        accessor.setIntAt(field0[configIndex], val);
        return this;
    }
    public int getField0() {
        return accessor.getIntAt(field0[configIndex]);
    }
    
    public NestedRecord setField4(int val) {
        accessor.setIntAt(field4[configIndex], val);
        return this;
    }
    public int getField4() {
        return accessor.getIntAt(field4[configIndex]);
    }
    
    public NestedRecord setField8(int val) {
        accessor.setIntAt(field8[configIndex], val);
        return this;
    }
    public int getField8() {
        return accessor.getIntAt(field8[configIndex]);
    }
    
    public NestedRecord setField12(int val) {
        accessor.setIntAt(field12[configIndex], val);
        return this;
    }
    public int getField12() {
        return accessor.getIntAt(field12[configIndex]);
    }
    
    public NestedRecord setField16(int val) {
        accessor.setIntAt(field16[configIndex], val);
        return this;
    }
    public int getField16() {
        return accessor.getIntAt(field16[configIndex]);
    }
    
    public NestedRecord setField20(int val) {
        accessor.setIntAt(field20[configIndex], val);
        return this;
    }
    public int getField20() {
        return accessor.getIntAt(field20[configIndex]);
    }
    
    public NestedRecord setField24(int val) {
        // Unlike field0 to field20, field24 and field96 are accessed with machineData's int width.
        accessor.setIntAt(field24[configIndex], val, machineData.intSizeInBytes());
        return this;
    }
    public int getField24() {
        return accessor.getIntAt(field24[configIndex], machineData.intSizeInBytes());
    }
    
    public NameRecord getNestedRecord() {
        // The slice covers bytes 28 up to 96 (28 + 68), ending where field96 begins. The embedded
        // record's name, at its own offset 36, is therefore byte 64 of this record.
        return NameRecord.wrap(accessor.slice(field28[configIndex], field68[configIndex]));
    }
    
    public NestedRecord setField96(int val) {
        // field96 starts right where the embedded NameRecord ends.
        accessor.setIntAt(field96[configIndex], val, machineData.intSizeInBytes());
        return this;
    }
    public int getField96() {
        return accessor.getIntAt(field96[configIndex], machineData.intSizeInBytes());
    }
}
