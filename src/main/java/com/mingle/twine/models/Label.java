/*
 * Serializable model that declares no fields of its own.
 */
package com.mingle.twine.models;

import java.io.Serializable;

public class Label implements Serializable {
}
