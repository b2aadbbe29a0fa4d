/*
 * Declares an empty final class with no fields or methods.
 */
package com.miterio.cgpushsdk;

public final class Placeholder {
}
