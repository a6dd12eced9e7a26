/*
 * Stand-in for the Siemens phone API (a device, served by no registry): prints the SMS that the
 * phone would send, one line on standard output. Like the phone, it cannot send to no number.
 */
package com.siemens.mp.gsm;

import java.io.IOException;

import com.siemens.mp.NotAllowedException;

public class SMS {
    public static void send(String number, String text) throws IOException, NotAllowedException {
        if (number == null || number.length() == 0) throw new IOException("no number");
        System.out.println("SMS to " + number + ": " + text);
    }
}
