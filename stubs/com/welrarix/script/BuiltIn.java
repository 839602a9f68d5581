/* Stand-in for the maker's script library (com.welrarix.script), which cannot be had: the base of built-in function classes, whose public static methods scripts call by bare name. */
package com.welrarix.script;

public class BuiltIn {
}
