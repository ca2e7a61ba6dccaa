/*
 * Maps five ints at offsets 0, 4, 8, 12 and 16 onto a 20-byte native record in a ByteBuffer, with
 * the same size and offsets in all ten configurations. allocate creates a direct buffer of that
 * size and wrap takes an existing one. Each getter or setter then goes through the shared
 * StructAccessor without a platform width argument, and setters return this for chaining.
 */
package app.struct;

import com.jogamp.common.nio.Buffers;
import com.jogamp.common.nio.StructAccessor;
import com.jogamp.common.os.MachineDataInfo;

import jogamp.common.os.MachineDataInfoRuntime;

import java.nio.ByteBuffer;

public class SmallRecord {
    StructAccessor accessor;
    // index of the current platform's layout in the offset tables below
    private static final int configIndex = MachineDataInfoRuntime.getStatic().ordinal();
    private final MachineDataInfo machineData = MachineDataInfo.StaticConfig.values()[configIndex].md;
    
    /**
     * 20 is the last offset, 16, plus 4 bytes, leaving no padding.
     */
    private static final int[] sizes = {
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
    
    public static int sizeInBytes() {
        return sizes[configIndex];
    }
    
    public static SmallRecord allocate() {
        // The direct buffer is 20 bytes, exactly enough for field16.
        return SmallRecord.wrap(Buffers.newDirectByteBuffer(sizeInBytes()));
    }
    
    public static SmallRecord wrap(ByteBuffer buffer) {
        // The buffer's length is not checked here; the field accessors work on it as given.
        return new SmallRecord(buffer);
    }
    
    /**
     * This constructor is package-private, so code outside app.struct gets instances only through
     * allocate or wrap.
     */
    SmallRecord(ByteBuffer buffer) {
        accessor = new StructAccessor(buffer);
    }
    
    public ByteBuffer getBuffer() {
        return accessor.getBuffer();
    }
    
    public SmallRecord setField0(int val) {
        // Returning this allows chains such as allocate().setField0(1).setField4(2).
        accessor.setIntAt(field0[configIndex], val);
        return this;
    }
    public int getField0() {
        return accessor.getIntAt(field0[configIndex]);
    }
    
    public SmallRecord setField4(int val) {
        accessor.setIntAt(field4[configIndex], val);
        return this;
    }
    public int getField4() {
        return accessor.getIntAt(field4[configIndex]);
    }
    
    public SmallRecord setField8(int val) {
        accessor.setIntAt(field8[configIndex], val);
        return this;
    }
    public int getField8() {
        return accessor.getIntAt(field8[configIndex]);
    }
    
    public SmallRecord setField12(int val) {
        accessor.setIntAt(field12[configIndex], val);
        return this;
    }
    public int getField12() {
        return accessor.getIntAt(field12[configIndex]);
    }
    
    public SmallRecord setField16(int val) {
        accessor.setIntAt(field16[configIndex], val);
        return this;
    }
    public int getField16() {
        return accessor.getIntAt(field16[configIndex]);
    }
    
}
