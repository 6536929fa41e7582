package com.prinotor.android.ParkingSMS;

import java.io.ByteArrayOutputStream;

/** Builds the 3GPP SMS-DELIVER PDU of a received SMS, as the radio hands it to the app. */
final class Pdu {

    /** Text of letters, digits, space and . : , only: there the GSM 7-bit alphabet is ASCII. */
    static byte[] deliver(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                 // no service centre address
        pdu.write(0x04);                 // SMS-DELIVER, no more messages
        pdu.write(from.length());
        pdu.write(0x81);                 // unknown numbering plan
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.write(0x00);                 // protocol identifier
        pdu.write(0x00);                 // GSM 7-bit alphabet
        for (int b : new int[]{0x62, 0x21, 0x81, 0x21, 0x00, 0x00, 0x00}) pdu.write(b);
        pdu.write(text.length());
        int bits = 0;
        int count = 0;
        for (char c : text.toCharArray()) {
            bits |= (c & 0x7f) << count;
            count += 7;
            while (count >= 8) {
                pdu.write(bits & 0xff);
                bits >>>= 8;
                count -= 8;
            }
        }
        if (count > 0) pdu.write(bits & 0xff);
        return pdu.toByteArray();
    }
}
