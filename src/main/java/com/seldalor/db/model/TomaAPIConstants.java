/*
 * Declares a public class with no fields or methods.
 */
package com.seldalor.db.model;

public class TomaAPIConstants {
}
