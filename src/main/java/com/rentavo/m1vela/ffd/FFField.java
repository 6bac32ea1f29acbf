/*
 * Marks char and num fields; declares nothing beyond FFDBase.
 */
package com.rentavo.m1vela.ffd;

public class FFField extends FFDBase {
}
