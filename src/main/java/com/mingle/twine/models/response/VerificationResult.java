/*
 * Serializable type with no fields, so an instance carries only its type.
 */
package com.mingle.twine.models.response;

import java.io.Serializable;

public class VerificationResult implements Serializable {
}
