/*
 * Serializable type with no fields; its instances carry no data.
 */
package com.mingle.twine.models;

import java.io.Serializable;

public class TestModeInfo implements Serializable {
}
