package com.qualevel.gm99.crop.data;

/**
 * The kinds of account UserInformation can hold; only the normal kind exists.
 */
public enum UserType {
    NORMAL_TYPE
}
