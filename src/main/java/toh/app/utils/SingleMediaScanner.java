/*
 * Declares an empty class with no fields or methods.
 */
package toh.app.utils;

public class SingleMediaScanner {
}
