/*
 * An empty Serializable type that holds no data and defines no behavior.
 */
package com.mingle.twine.models;

import java.io.Serializable;

public class UserSetting implements Serializable {
}
