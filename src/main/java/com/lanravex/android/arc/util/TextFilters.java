/*
 * An InputFilter that limits text by its encoded byte size in the platform default charset rather
 * than by character count. It trims each insertion to the longest prefix that still fits.
 */
package com.lanravex.android.arc.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class TextFilters {

    /**
     * 텍스트 길이를 byte 길이를 기준으로 제한을 둘때 사용할 수 있다.
     */
    public static class ByteLengthFilter implements InputFilter {

        private int maxBytes;
        private String charsetName;

        /**
         * 최대 byte 길이와 기본 문자 셋을 지정한다.
         */
        public ByteLengthFilter(int maxBytes) {
            this.maxBytes = maxBytes;
            // All byte counts use this charset; "가" takes three bytes in UTF-8 but counts as one
            // character.
            this.charsetName = Charset.defaultCharset().name();
        }

        /**
         * 입력받은 텍스트의 byte 단위 길이를 구한다.
         */
        private int getByteLength(String text) {

            int retValue = 0;
            try {
                // An unsupported charset leaves the result at 0 bytes.
                retValue = (text.getBytes(charsetName)).length;
            } catch (UnsupportedEncodingException ignored) {
            }
            return retValue;
        }

        /**
         * 최대 byte length 에서 현재 입력 받은 text 의 byte length 와 digit length 의 차이를 빼서 새로운 길이를 구한다
         */
        protected int getRemainingLength(String text) {
            // For "가나" in UTF-8, 2 characters and 6 bytes differ by 4, so the result is maxBytes -
            // 4.
            int digit_len = text.length(); // digit 길이 ==>> String.length 와 동일
            int byte_len = getByteLength(text); // 입력받은 text 의 byte length
            int nDiffLength = byte_len - digit_len; // 두 길이값을 뺀다

            return maxBytes - nDiffLength;
        }

        /**
         * 생성자에서 설정한 문자셋을 사용하여 현재 입력받은 문자열의 길이를 byte 단위로 파악해서 요청된 문자열 길이가 입력 가능한 길이 보다 큰 경우
         * 입력 가능한 길이까지만 잘라서 새로운 문자열을 생성한다.
         */
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Spanned 로 부터 현재 계산을 직접 해보기 위해 텍스트를 뽑아낸다
            String destString = new String() + dest.subSequence(0, dstart) + source.subSequence(start, end) + dest.subSequence(dend, dest.length()); // 현재 입력 받은 문자열까지 조합된 스트링

            // how many characters of the inserted text fit in the bytes left for it
            CharBuffer inserted = CharBuffer.wrap(source, start, end);
            // The buffer size is maxBytes minus the bytes of the text kept from dest, since the
            // insertion's bytes are added back. Math.max prevents a negative allocation when that
            // text alone exceeds the limit. The encoder stops when the buffer is full, and the
            // wrapped buffer's position, which began at start, ends just after the last character
            // encoded.
            Charset.forName(charsetName).newEncoder().encode(inserted,
                    ByteBuffer.allocate(Math.max(0, maxBytes - getByteLength(destString) + getByteLength(inserted.toString()))), true);
            // For example, take maxBytes 10 in UTF-8 with "abcd" present, inserting "가나다". The
            // combined text is 13 bytes, so the budget is 10 - 13 + 9 = 6, two characters fit, and
            // "가나" is kept.
            int diffLength = inserted.position() - start;
            // Returning "" rejects the insertion; returning null below accepts it unchanged, per
            // the InputFilter contract.
            if (diffLength <= 0) {
                return "";
            }

            if (diffLength >= end - start) {
                return null;
            }

            return source.subSequence(start, start + diffLength);
        }
    }

}
