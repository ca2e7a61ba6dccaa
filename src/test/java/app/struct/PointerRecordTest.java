/*
 * Checks that PointerRecord places its fields at the byte offsets for the running machine's
 * pointer width, reading them back through the record's buffer. It also checks that readElements
 * rejects a request past the element count.
 */
package app.struct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import com.jogamp.common.os.Platform;

import jogamp.common.os.MachineDataInfoRuntime;

class PointerRecordTest {

    @Test
    void fieldsLandAtThisMachinesOffsets() {
        // The machine's data layout is known once the platform has been initialised.
        Platform.initSingleton();
        boolean wide = MachineDataInfoRuntime.getStatic().md.pointerSizeInBytes() == 8;
        PointerRecord record = PointerRecord.allocate().setField4(11).setField52(7);
        ByteBuffer buffer = record.getBuffer();
        // With 8-byte pointers the record is 88 bytes and field 52 sits at offset 72. With 4-byte
        // pointers the record is 60 bytes and the field sits at offset 52, so every expected value
        // switches on wide.
        assertEquals(wide ? 88 : 60, PointerRecord.sizeInBytes());
        assertEquals(11, buffer.getInt(4));
        assertEquals(7, buffer.getInt(wide ? 72 : 52));
        assertEquals(7, record.getField52());
        // readElements checks the element count in field 32 before touching native code.
        record.setField32(2);
        assertThrows(IndexOutOfBoundsException.class, () -> record.readElements(1, new NameRecord[2]));
    }
}
