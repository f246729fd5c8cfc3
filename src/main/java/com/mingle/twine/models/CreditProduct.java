/*
 * Serializable model with no fields; it carries only its type.
 */
package com.mingle.twine.models;

import java.io.Serializable;

public class CreditProduct implements Serializable {
}
