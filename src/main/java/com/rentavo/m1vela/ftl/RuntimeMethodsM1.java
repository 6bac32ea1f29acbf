/*
 * Public class with an empty body, declaring no fields, constructors or methods.
 */
package com.rentavo.m1vela.ftl;

public class RuntimeMethodsM1 {
}
