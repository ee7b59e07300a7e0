package com.mivorio.dev614087.app999044;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void showsHoursOnlyFromOneHourOn() {
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:01:05", TimeFormatter.format(3665000));
    }
}
