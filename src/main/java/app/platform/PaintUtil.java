package app.platform;

import com.jogamp.common.os.MachineDataInfo;
import com.jogamp.common.os.Platform;

import jogamp.common.os.MachineDataInfoRuntime;

// The machine data layout the app.struct records pick their offsets by.
public final class PaintUtil {
    private PaintUtil() {
    }

    public static MachineDataInfo.StaticConfig getStaticConfig() {
        // The runtime layout is only known once the platform has been initialised.
        Platform.initSingleton();
        return MachineDataInfoRuntime.getStatic();
    }
}
