package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's FormError, which no registry here serves: the error a
 * consent step may end with.
 */
public final class FormError {
}
