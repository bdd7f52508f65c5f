/*
 * Reverses the byte order of 16- and 32-bit values to convert between big- and little-endian; the
 * int version swaps each half and exchanges the halves.
 */
package com.lanravex.android.arc.util;

/**
 * Big Endian / Little Endian 변환을 위한 byte swap 기능
 */
public class ByteSwapUtils {


    /**
     * int 값을 byte swap 시킨다.
     *
     * int 형은 4 byte 이기 때문에 short 형 swap 을 두번 해주면 된다.
     *
     * @param value int 값
     * @return swap됨 int 값
     */
    public static int swapBytes(int value) {
        // For 0x11223344 the high half 0x1122 becomes 0x2211, and the low half 0x3344 becomes
        // 0x4433, shifted up to 0x44330000, giving 0x44332211.
        int shortIn1 = swapBytes((short) (value >> 16));
        int shortIn2 = swapBytes((short) value) << 16;

        // The mask drops the sign extension a negative swapped short gets when widened to int;
        // 0x8000 would otherwise become 0xFFFF8000 and overwrite the upper half.
        return shortIn2 | (shortIn1 & 0xFFFF);
    }

    /**
     * short 값을 swap 시킨다.
     *
     * @param value short 값
     * @return swaped short 값
     */
    public static short swapBytes(short value) {
        // The & 0xff stops the arithmetic right shift from copying the sign bit into the low byte;
        // the cast discards the bits shifted above 16.
        return (short) ((value << 8) | (value >> 8 & 0xff));
    }
}
