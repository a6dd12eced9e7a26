/*
 * Stand-in for the Siemens phone API (a device, served by no registry): prints the number that
 * the phone would dial, one line on standard output.
 */
package com.siemens.mp.gsm;

import com.siemens.mp.NotAllowedException;

public class Call {
    public static void start(String number) throws NotAllowedException {
        System.out.println("Call to " + number);
    }
}
