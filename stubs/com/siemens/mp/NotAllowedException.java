/*
 * Stand-in for the Siemens phone API (a device, served by no registry): thrown when the phone
 * does not allow an SMS or a call. Here nothing throws it.
 */
package com.siemens.mp;

public class NotAllowedException extends Exception {
}
