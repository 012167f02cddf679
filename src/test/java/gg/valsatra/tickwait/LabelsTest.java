package gg.valsatra.tickwait;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LabelsTest {

    @Test
    void cleanLeavesOnePlainLine() {
        assertEquals("", Labels.clean(null));
        assertEquals("My Host CX22", Labels.clean("  §aMy \t §lHost\nCX22\u0007 §"));
        assertEquals("", Labels.clean(" §c \r\n"));
    }
}
