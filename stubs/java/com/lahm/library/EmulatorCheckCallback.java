// Stand-in for the unserved emulator-check library com.lahm.library: the callback it reports to.
package com.lahm.library;

public interface EmulatorCheckCallback {
    void findEmulator(String emulatorInfo);
}
