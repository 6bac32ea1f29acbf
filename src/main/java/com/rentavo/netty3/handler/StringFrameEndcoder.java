/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.rentavo.netty3.handler;

public class StringFrameEndcoder {

}
